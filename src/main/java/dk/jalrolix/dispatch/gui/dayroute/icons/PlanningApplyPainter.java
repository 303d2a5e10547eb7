/*
 * Check-mark button that applies the current planning suggestion to the clicked day route. It
 * keeps the last suggestion reported through the context listener and drops it when the suggestion
 * context is cleared. Both visibility and the click delegate to ApplyPlanningSuggestionAction,
 * which matches routes by day-route-header id.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.ApplyPlanningSuggestionAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;

import java.awt.Color;
import java.awt.event.MouseEvent;

public class PlanningApplyPainter extends PlanningAbstractPainter {
	private PlanningSuggestion suggestion;

	public PlanningApplyPainter(ServiceManager serviceManager) {
		// No image is passed, so the symbol is always drawn in a box filled with the green from
		// getFillColor.
		super(serviceManager, null, PlanningOperationMethod.compact, "\u2713", null, "ROUTEAPPLY");
		serviceManager.addContextListener((r,date) -> {
			if (r instanceof PlanningSuggestion) {
				suggestion = (PlanningSuggestion)r;
			}
		});
		
		serviceManager.addContextClearedListener(type -> {
			if (type.equals(PlanningSuggestion.class)) {
				suggestion = null;
			}
		});
	}
	
	@Override
	public boolean isVisible(DayRouteHeader drh, boolean selected) {
		// Replaces the parent's assistant-filter check entirely; the suggestion may still be null
		// here when none is in context.
		return ApplyPlanningSuggestionAction.mayApply(suggestion, serviceManager, drh.getDayRouteHeaderId()::equals);
	}

	@Override
	public boolean isClicked(MouseEvent event, DayRouteHeader drh) {
		ApplyPlanningSuggestionAction.performAction(suggestion, serviceManager, drh.getDayRouteHeaderId()::equals);
		return true;
	}

	@Override
	protected Color getFillColor() {
		return new Color(60, 255,0);
	}
	

}
