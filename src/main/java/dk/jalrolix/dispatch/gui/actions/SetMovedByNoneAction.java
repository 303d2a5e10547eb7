/*
 * Clears the moved-by mark of an external calendar visit by handing back null for its "movedBy"
 * property.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.MovedBy;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

public class SetMovedByNoneAction extends SetVisitPropertyAbstractAction {

	public static final String ID = "setMovedByNoneAction";

	public SetMovedByNoneAction(ServiceManager sm) {
		super(ID, sm, "movedBy");
	}

	@Override
	protected String getValue(ServiceVisit visit) {
		// Returns null rather than an encoded MovedBy, whatever the visit.
		return null;
	}

	/**
	 * Offered only when some mark is present. The two marking actions work the other way,
	 * excluding just a visit already marked with their own mover.
	 */
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		return (super.isEligible(v, day)
			// Must be in calendar
			&& v.getCurrentOwner() == ServiceVisit.Origin.Calendar
			// Must be external 
			&& ServiceVisitUtil.isExternal(v)
			// Must already be marked
			&& MovedBy.isMarkedMovedBy(v));
	}
}
