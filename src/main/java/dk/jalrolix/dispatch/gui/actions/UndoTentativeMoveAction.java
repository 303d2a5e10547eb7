/*
 * Deletes the route-calendar entry whose id is the visit's id, passing a version modifier derived
 * from the visit.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class UndoTentativeMoveAction extends
		AbstractAction<ServiceVisit> {

	public static final String ID = "undoTentativeMove";

	public UndoTentativeMoveAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(ServiceVisit resource, JComponent component,
			LocalDate day) {
		// Only the calendar is touched; any rota entry behind the visit's origin id is left as it
		// is.
		sm.getRouteCalendar().deleteResource(resource.getId(),
				getVersionModifier(resource));
	}

	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		return false;
	}
}
