/*
 * Table model that holds Command resources and is created without a report id.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class CommandTableModel extends ResourceTableModel<Command>
{
	
	public CommandTableModel(ServiceManager serviceManager)
	{
		super(serviceManager, Command.class, null);
	}

}
