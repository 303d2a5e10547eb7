/*
 * Toolbar for routes, where the service-center flag given at construction chooses between the
 * center route dialog and the plain route dialog, both for creating a route and for opening one.
 * Inactivation names the route through the inherited listener. The row popup adds history, editing
 * of child routes one to three, and conversion to a service-center route.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dialogs.CenterRouteDialog;
import dk.jalrolix.dispatch.gui.dialogs.RouteDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class RouteTableToolbar extends ActiveResourceTableToolbar<Route> {
    
    /**
     * Fixed at construction, so one toolbar instance always opens the same kind of dialog.
     */
    private boolean isServiceCenter;
    
    public RouteTableToolbar(
            ResourceTable<Route> table,
            RouteTableModel routeTableModel,
            ServiceManager serviceManager,
            boolean isServiceCenter) {
        super(table, routeTableModel, serviceManager);
        this.isServiceCenter = isServiceCenter;
    }
    
    @Override
    protected void resourceCreated() {
        if (isServiceCenter) {
            new CenterRouteDialog(serviceManager, table);
        } else {
            new RouteDialog(serviceManager, table, GuiConstants.editRoute());
        }
    }

    @Override
    public ActionListener getActionInactivateListener(JComponent owner) {
        // Supplies the name accessor so the inherited inactivation listener can refer to the route
        // by its name.
        return getActionInactivateListener(owner, r -> r.getName());
    }

    @Override
    protected void resourceClicked(Route r, MouseEvent e) {
        if (isServiceCenter) {
            new CenterRouteDialog(serviceManager, r, table);
        } else {
            new RouteDialog(serviceManager, r, table, GuiConstants.editRoute());
        }
    }

    @Override
    protected JMenu getPopupMenu(Route route) {
        JMenu popupMenu = super.getPopupMenu(route);

        ActionUtil.popupAdd(popupMenu, "showRouteHistoryAction", route, GuiConstants.showHistory());

        // One entry per child index; each passes its number into the label so the three items can
        // be told apart.
        ActionUtil.popupAdd(popupMenu, "showRouteChildDialogAction1", route, GuiConstants.editChildRoute(1));
        ActionUtil.popupAdd(popupMenu, "showRouteChildDialogAction2", route, GuiConstants.editChildRoute(2));
        ActionUtil.popupAdd(popupMenu, "showRouteChildDialogAction3", route, GuiConstants.editChildRoute(3));

        // Added for every route, whichever kind of dialog this toolbar opens.
        ActionUtil.popupAdd(popupMenu, "convertRouteToServiceCenterAction", route, GuiConstants.convertToServiceCenterRoute());

        return popupMenu;
    }
}
