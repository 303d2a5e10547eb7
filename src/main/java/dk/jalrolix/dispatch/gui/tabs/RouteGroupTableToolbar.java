/*
 * Toolbar for route groups that enables delete and opens the route group dialog both when creating
 * a group and when a group is clicked.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.RouteGroupDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;

import java.awt.event.MouseEvent;

public class RouteGroupTableToolbar extends ResourceTableToolbar<RouteGroup> {
	
    /**
     * Only sets the dialog title when creating a group; when editing, the title follows the
     * clicked group itself.
     */
    private boolean isServiceCenter;
	
    public RouteGroupTableToolbar(ResourceTable<RouteGroup> table, RouteGroupTableModel model, ServiceManager serviceManager, boolean isServiceCenter) {
		super(table, model, serviceManager);
        deletebutton.setEnabled(true);
        this.isServiceCenter = isServiceCenter;
	}

	@Override
	protected void resourceCreated() {
		new RouteGroupDialog(table, serviceManager, isServiceCenter ? GuiConstants.editServiceCenter() : GuiConstants.routeGroup());
	}

	@Override
	protected void resourceClicked(RouteGroup r, MouseEvent e) {
		// The title is chosen by whether this particular group is a service center, not by the
		// toolbar's flag.
		new RouteGroupDialog(table, serviceManager, r, RouteGroupUtil.isServiceCenter(r) ? GuiConstants.serviceCenter() : GuiConstants.routeGroup());
	}

}
