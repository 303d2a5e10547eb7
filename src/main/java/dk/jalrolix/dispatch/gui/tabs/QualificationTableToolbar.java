/*
 * Toolbar for the qualification table: filtering is off and delete is enabled. Creating opens an
 * empty QualificationDialog, and clicking a row opens one for the clicked qualification.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.QualificationDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.Qualification;

import java.awt.event.MouseEvent;

public class QualificationTableToolbar  extends ResourceTableToolbar<Qualification> {
	public QualificationTableToolbar(ResourceTable<Qualification> table, QualificationTableModel model,
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
		enableFiltering(false);
		deletebutton.setEnabled(true);		
	}
	@Override
	protected void resourceCreated() {
		new QualificationDialog(table, serviceManager);
	}
	@Override
	protected void resourceClicked(Qualification r, MouseEvent e) {
		new QualificationDialog(table, serviceManager, r);
	}
}
