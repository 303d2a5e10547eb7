/*
 * Action that opens the dialog of one numbered child of a parent route. Several instances can
 * coexist, one per birth order, each with its own ID. isEligible checks that the route is a parent
 * with enough active children; performAction then looks up the child with the matching birth order
 * and shows it in a RouteChildDialog.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.RouteChildDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowRouteChildDialogAction extends AbstractAction<Route> {

  public static final String ID = "showRouteChildDialogAction";

  /**
   * One-based position this instance targets, matched against RouteFamilyUtil.getBirthOrder of
   * each child.
   */
  private int childBirthOrder;

  private RouteFamilyUtil routeFamilyUtil;

  public ShowRouteChildDialogAction(ServiceManager sm, int child) {
    // The birth order is appended to the ID, so the instance for child 2 gets
    // "showRouteChildDialogAction2" and instances stay distinct.
    super(ID + child, sm);
    childBirthOrder = child;
    // The route service must also be a ResourceProvider, or this cast throws ClassCastException at
    // construction.
    routeFamilyUtil = new RouteFamilyUtil((ResourceProvider) sm.getRouteService());
  }

  @Override
  public boolean isEligible(Route r, LocalDate day) {
    // With 2 active children, the instances for orders 1 and 2 are eligible and the one for order
    // 3 is not.
    return RouteFamilyUtil.isParent(r) && (childBirthOrder <= RouteUtil.getActiveChildren(r));
  }

  @Override
  public void performAction(Route r, JComponent component, LocalDate day) {
    // orElseThrow raises NoSuchElementException if no child carries this birth order.
    Route child = routeFamilyUtil.getChildren(r).stream()
        .filter(c -> RouteFamilyUtil.getBirthOrder(c) == childBirthOrder).findFirst().orElseThrow();
    new RouteChildDialog(sm, child, component);
  }

}
