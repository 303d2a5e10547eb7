/*
 * Opens the day route dialog of one child of a parent route. Each instance is bound to a 1-based
 * child position: isEligible offers it only for parent routes with at least that many active
 * children, and performAction takes that child from the route family and shows its day route
 * header for the parent header's date.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.DayRouteDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.time.LocalDate;

import javax.swing.JComponent;

/**
 * One instance per child index. The id suffix, e.g. "showDayRouteChildDialogAction2", keeps the
 * instances apart.
 */
public class ShowDayRouteChildDialogAction extends AbstractAction<DayRouteHeader> {
    public static final String ID = "showDayRouteChildDialogAction";

    /**
     * 1-based position of the child, fixed at construction and also part of the action id.
     */
    private int childBirthOrder;
    private RouteFamilyUtil routeFamilyUtil;

    public ShowDayRouteChildDialogAction(ServiceManager sm, int child) {
        super(ID + child, sm);
        childBirthOrder = child;
        routeFamilyUtil = new RouteFamilyUtil((ResourceProvider) sm.getRouteService());
    }

    @Override
    public boolean isEligible(DayRouteHeader drh, LocalDate day) {
        // Child 3 is offered only when the route has at least three active children.
        return RouteFamilyUtil.isParent(drh.getRoute()) && childBirthOrder <= RouteUtil.getActiveChildren(drh.getRoute());
    }

    /**
     * Child 2 is read from index 1 of the children list.
     */
    @Override
    public void performAction(DayRouteHeader drh, JComponent component, LocalDate day) {
        // The child's header is fetched for the same date as the parent's header.
        Route child = routeFamilyUtil.getChildren(drh.getRoute()).get(childBirthOrder - 1);
        DayRouteHeader childDRH = sm.getDayRouteService().getDayRouteHeader(child.getId(), drh.getDate());
        new DayRouteDialog(component, childDRH, sm);
    }
}
