/*
 * Locks a visit against moving by writing an encoded Locked value into its "visitCantBeMoved"
 * property. The value records the visit's start, its route and the current user's id. The static
 * helpers here are also used by the unlocking action.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Locked;

import java.time.LocalDate;
import java.util.Objects;

public class SetVisitNotToBeMovedAction extends SetVisitPropertyAbstractAction {

	public static final String ID = "setVisitNotToBeMovedAction";
	
	public static String getUserId(ServiceManager sm) {
		// Falls back to "-" when no employee is logged in, so every lock made in that state shares
		// that holder id.
		return sm.getLoggedInEmployee() != null ? sm.getLoggedInEmployee().getId() : "-";
	}
	
	public static boolean userLockedThisVisit(ServiceVisit v, ServiceManager sm) {
		String by = ServiceVisitUtil.getLock(v).getLockedBy();
		// Objects.equals tolerates a null holder, which just fails to match a non-null user id.
		return Objects.equals(by, getUserId(sm));
	}
	
	public SetVisitNotToBeMovedAction(ServiceManager sm) {
		super(ID, sm, "visitCantBeMoved");
	}

	@Override
	protected String getValue(ServiceVisit visit) {
		// Stores true, the visit's when().getFrom(), its route id and the user id.
		return Locked.encode(new Locked(true, visit.when().getFrom(), visit.getRouteId(), getUserId(sm)));
	}

	/**
	 * A visit locked by another user still qualifies, so this user can take the lock over.
	 */
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		return (super.isEligible(v, day)
			// May not be one locked by the user ...
			&& !userLockedThisVisit(v, sm));
	}
}
