/*
 * Action that opens the dialog that matches a day route's kind. Child routes, service-center
 * routes and all other routes each get their own dialog class.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.DayRouteCenterDialog;
import dk.jalrolix.dispatch.gui.dialogs.DayRouteChildDialog;
import dk.jalrolix.dispatch.gui.dialogs.DayRouteDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowDayRouteDialogAction extends AbstractAction<DayRouteHeader> {
    public static final String ID = "showDayRouteDialogAction";

    public ShowDayRouteDialogAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(DayRouteHeader drh, JComponent component, LocalDate day) {
        // The child test runs first, so a route that is both a child and a service center gets the
        // child dialog. Swapping the tests would change which dialog opens.
        if (RouteFamilyUtil.isChild(drh.getRoute())) {
            new DayRouteChildDialog(component, drh, sm);
        } else if (RouteUtil.isServiceCenter(drh.getRoute())) {
            new DayRouteCenterDialog(component, drh, sm);
        } else {
            // Fallback for any route that is neither a child nor a service center.
            new DayRouteDialog(component, drh, sm);
        }
    }
}
