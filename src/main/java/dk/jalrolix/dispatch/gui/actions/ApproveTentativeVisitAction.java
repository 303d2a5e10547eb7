/*
 * Approves a tentative service visit by asking the route calendar to pull it by id. The action is
 * offered only for visits that are tentative and not deleted.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ApproveTentativeVisitAction extends AbstractAction<ServiceVisit> {

	public static final String ID = "approveTentativeVisit";

	public ApproveTentativeVisitAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
		// The version modifier is built from the visit's current version.
		sm.getRouteCalendar().pullResource(v.getId(), sm.getVersionModifier(v.getVersion()));
	}
	
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
    	return !v.isDeleted() && v.isTentative();
    }
}
