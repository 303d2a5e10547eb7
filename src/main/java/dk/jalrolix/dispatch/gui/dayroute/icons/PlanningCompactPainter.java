/*
 * Button that runs the compact planning operation on a day route, drawn with the routecompact
 * image. It is hidden for stash routes and whenever the parent hides it.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;

public class PlanningCompactPainter extends PlanningAbstractPainter {

	public PlanningCompactPainter(ServiceManager serviceManager) {
		super(serviceManager, ResourceTooltip.Type.Compact, PlanningOperationMethod.compact, "\u2191", "routecompact.png", "ROUTECOMPACT");
	}

	@Override
    public boolean isVisible(DayRouteHeader dayRouteHeader, boolean selected) {
		return super.isVisible(dayRouteHeader, selected) && !isStash(dayRouteHeader);
	}
}
