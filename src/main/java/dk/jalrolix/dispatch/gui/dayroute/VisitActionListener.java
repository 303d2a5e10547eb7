/*
 * Receives notice when a visit is released, selected, deselected or dragged, together with the
 * visit involved.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import dk.jalrolix.dispatch.calendar.ServiceVisit;

public interface VisitActionListener {

	void visitReleased(ServiceVisit visit, boolean tentative, boolean isRight);
	
	void visitSelected(ServiceVisit visit);

	void visitDeselected(ServiceVisit visit);

	void visitDragged(MovedVisit foregrondVisit, boolean b);

	
}
