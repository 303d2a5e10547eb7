/*
 * Button that runs the replan operation on a day route, drawn with the routechangeorder image. It
 * is hidden for stash routes and whenever the parent hides it.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;

public class PlanningReplanPainter extends PlanningAbstractPainter {

	public PlanningReplanPainter(ServiceManager serviceManager) {
		super(serviceManager, ResourceTooltip.Type.Replan, PlanningOperationMethod.replan, "\u21c5", "routechangeorder.png", "ROUTECHANGEORDER");
	}
	
	@Override
	public boolean isVisible(DayRouteHeader dayRouteHeader, boolean selected) {
		return super.isVisible(dayRouteHeader, selected) && !isStash(dayRouteHeader);
	}
	

}
