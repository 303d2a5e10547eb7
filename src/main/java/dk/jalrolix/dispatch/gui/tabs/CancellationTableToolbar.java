/*
 * Toolbar for the cancellation table with filtering turned off and deletion enabled from the
 * start. Creating opens an empty CancellationDialog, and clicking a row opens the dialog on that
 * cancellation.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.gui.dialogs.CancellationDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.event.MouseEvent;

public class CancellationTableToolbar extends ResourceTableToolbar<Cancellation> {
	
	public CancellationTableToolbar(ResourceTable<Cancellation> table, 
			CancellationTableModel model, 
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
		enableFiltering(false);
		deletebutton.setEnabled(true);
	}
	
	@Override
	protected void resourceCreated()
	{
		new CancellationDialog(table, serviceManager);
	}

	@Override
	protected void resourceClicked(Cancellation r, MouseEvent e)
	{
		new CancellationDialog(table, serviceManager, r);
	}
}
