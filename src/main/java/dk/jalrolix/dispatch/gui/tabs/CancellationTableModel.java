/*
 * Table model that holds Cancellation resources, passing the report id on to the generic resource
 * table model.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class CancellationTableModel extends ResourceTableModel<Cancellation>
{
	
	public CancellationTableModel(ServiceManager serviceManager, String reportId)
	{
		super(serviceManager, Cancellation.class, reportId);
	}

}
