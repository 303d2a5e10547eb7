/*
 * Toolbar for a route table in which both creating a route and clicking one open a
 * CenterRouteDialog. Creation gets a dialog without a route, and a click passes the clicked route.
 * Inactivation uses the superclass listener with the route name supplied as the label function.
 * The row popup extends the superclass menu with a history entry and three child-route entries.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dialogs.CenterRouteDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class ServiceCenterRouteTableToolbar extends ActiveResourceTableToolbar<Route> {

    public ServiceCenterRouteTableToolbar(ResourceTable<Route> table, RouteTableModel routeTableModel, ServiceManager serviceManager) {
        super(table, routeTableModel, serviceManager);
    }
    @Override
    protected void resourceCreated() {
        // The constructor is called without a route, unlike the one in resourceClicked.
        new CenterRouteDialog(serviceManager, table);
    }
    
    @Override
    public ActionListener getActionInactivateListener(JComponent owner) {
        // r.getName() is the function handed to the two-argument overload for each route.
        return getActionInactivateListener(owner, r->r.getName());
    }

    
    @Override
    protected void resourceClicked(Route r, MouseEvent e) {
        new CenterRouteDialog(serviceManager, r, table);
    }
    
    @Override
    protected JMenu getPopupMenu(Route al) {
        // The superclass menu is built first, so the entries below are appended after its items.
        JMenu popupMenu = super.getPopupMenu(al);
        ActionUtil.popupAdd(popupMenu, "showRouteHistoryAction", al, GuiConstants.showHistory());
        // These three entries differ only in their action key and the index 1 to 3 passed to
        // editChildRoute.
        ActionUtil.popupAdd(popupMenu, "showRouteChildDialogAction1", al, GuiConstants.editChildRoute(1));
        ActionUtil.popupAdd(popupMenu, "showRouteChildDialogAction2", al, GuiConstants.editChildRoute(2));
        ActionUtil.popupAdd(popupMenu, "showRouteChildDialogAction3", al, GuiConstants.editChildRoute(3));
        return popupMenu;
    }

    
}
