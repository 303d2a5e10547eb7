/*
 * Toolbar for the command table with filtering off and deletion enabled. Selecting a command asks
 * the service manager to focus on it.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.event.MouseEvent;

public class CommandTableToolbar extends ResourceTableToolbar<Command> {
	
	public CommandTableToolbar(ResourceTable<Command> table, 
			CommandTableModel model, 
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
		enableFiltering(false);
		deletebutton.setEnabled(true);
	}
	
	@Override
	protected void resourceSelected(Command r, MouseEvent e)
	{
		serviceManager.focusOn(r);
	}
}
