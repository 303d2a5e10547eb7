/*
 * Declares the hub between visit display components and visit action listeners. Components report
 * drags with a MovedVisit, a y and a rectangle, and report releases with a ServiceVisit and its
 * rectangle. Selection is set per visit and queried by visit id. Listeners and display components
 * each register through an add/remove pair, and createMovedVisits takes a component, moved visits,
 * a target route, day and work mode.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.WorkMode;

import java.awt.Rectangle;
import java.time.LocalDate;
import java.util.Collection;

/**
 * An interface to control the way clicks, drags and selections of visits are handled.
 * 
 * VisitActionControllerDummy is a no-op implementation.
 * 
 */
public interface VisitActionController {
	void visitDragged(MovedVisit foregroundVisitOnTop, int y, Rectangle foreground, boolean keepTimeFixed);

	void visitReleased(ServiceVisit visit,Rectangle location,boolean isRight,boolean onlyMoveThis); 

	void visitSelected(ServiceVisit visit);
	
	void visitDeselected(ServiceVisit visit);
	
	boolean isSelected(String visitId);
	
	void addVisitActionListener(VisitActionListener listener);

	void removeVisitActionListener(VisitActionListener listener);

	void addVisitDisplayComponent(VisitDisplayComponent listener);

	void removeVisitDisplayComponent(VisitDisplayComponent listener);

	void createMovedVisits(VisitDisplayComponent vdc,
			Collection<MovedVisit> actual, String toRoute, LocalDate toDay,
			boolean original, WorkMode workMode);
}
