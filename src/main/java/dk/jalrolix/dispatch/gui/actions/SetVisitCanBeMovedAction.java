/*
 * Removes the "visitCantBeMoved" lock from a visit by giving that property a null value. It is
 * offered only to the user whose id is recorded as the lock holder.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

public class SetVisitCanBeMovedAction extends SetVisitPropertyAbstractAction {

	public static final String ID = "setVisitCanBeMovedAction";
	
	public SetVisitCanBeMovedAction(ServiceManager sm) {
		super(ID, sm, "visitCantBeMoved");
	}

	/**
	 * Uses the same user-id rule as the locking action, so a session with no logged-in employee
	 * compares the holder against "-".
	 */
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		return super.isEligible(v, day) && SetVisitNotToBeMovedAction.userLockedThisVisit(v, sm);
	}

	@Override
	protected String getValue(ServiceVisit visit) {
		return null;
	}
}
