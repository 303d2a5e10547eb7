/*
 * Marks an external calendar visit as moved by the office by storing an encoded MovedBy with the
 * Employee mover in its "movedBy" property.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.MovedBy;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

public class SetMovedByOfficeAction extends SetVisitPropertyAbstractAction {

	public static final String ID = "setMovedByOfficeAction";

	public SetMovedByOfficeAction(ServiceManager sm) {
		super(ID, sm, "movedBy");
	}

	@Override
	protected String getValue(ServiceVisit visit) {
		// The office is represented by Mover.Employee, and no other detail is recorded.
		return MovedBy.encode(new MovedBy(MovedBy.Mover.Employee, null)).toString();
	}

	/**
	 * A visit marked as moved by the customer still qualifies, so this action can switch the mark
	 * to office. Only a visit already marked Employee is excluded.
	 */
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		return (super.isEligible(v, day)
			// Must be in calendar
			&& v.getCurrentOwner() == ServiceVisit.Origin.Calendar
			// Must be external 
			&& ServiceVisitUtil.isExternal(v)
			// Cannot already be marked
			&& MovedBy.getMovedByMover(v) != MovedBy.Mover.Employee);
	}
}
