/*
 * Implements VisitActionController with empty bodies, so every report and registration is accepted
 * and dropped. Because nothing is stored, no listener or display component ever receives a
 * callback through it, and isSelected answers false for every id.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.WorkMode;

import java.awt.Rectangle;
import java.time.LocalDate;
import java.util.Collection;

public class VisitActionControllerDummy implements VisitActionController {

	@Override
	public void visitSelected(ServiceVisit v) {	
	}

	@Override
	public void visitReleased(ServiceVisit v, Rectangle where,
			boolean tentative, boolean isRight) {
	}

	@Override
	public void visitDragged(MovedVisit v, int y, Rectangle where,
			boolean keepTimeFixedAtY) {
	}

	@Override
	public void visitDeselected(ServiceVisit v) {
	}

	@Override
	public boolean isSelected(String visitId) {
		return false;
	}

	@Override
	public void addVisitActionListener(VisitActionListener listener) {
		
	}

	@Override
	public void removeVisitActionListener(VisitActionListener listener) {
		
	}

	@Override
	public void addVisitDisplayComponent(
			VisitDisplayComponent listener) {
	}

	@Override
	public void removeVisitDisplayComponent(
			VisitDisplayComponent listener) {
	}

	@Override
	public void createMovedVisits(VisitDisplayComponent vdc,
			Collection<MovedVisit> actual, String toRoute, LocalDate toDay,
			boolean original, WorkMode workMode) {
	}
}
