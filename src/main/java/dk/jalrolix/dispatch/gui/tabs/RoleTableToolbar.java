/*
 * Toolbar of the role table: create opens an empty RoleDialog, and clicking a row opens one for
 * the clicked role.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.RoleDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.role.Role;

import java.awt.event.MouseEvent;

public class RoleTableToolbar extends ResourceTableToolbar<Role> {

	public RoleTableToolbar(ResourceTable<Role> table,
			RoleTableModel model,
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
		// Filtering is turned off and deleting is allowed, both after the base constructor has
		// built the toolbar.
		enableFiltering(false);
		deletebutton.setEnabled(true);
	}

	@Override
	protected void resourceCreated()
	{
		new RoleDialog(table, serviceManager);
	}

	@Override
	protected void resourceClicked(Role r, MouseEvent e)
	{
		new RoleDialog(table, serviceManager, r);
	}
}
