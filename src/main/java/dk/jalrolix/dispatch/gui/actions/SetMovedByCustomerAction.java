/*
 * Marks an external calendar visit as moved by the customer by giving its "movedBy" property the
 * encoded form of a Customer mover with no further detail.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.MovedBy;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

public class SetMovedByCustomerAction extends SetVisitPropertyAbstractAction {

	public static final String ID = "setMovedByCustomerAction";

	public SetMovedByCustomerAction(ServiceManager sm) {
		super(ID, sm, "movedBy");
	}

	@Override
	protected String getValue(ServiceVisit visit) {
		// Encodes a Customer mover with a null second argument, so the value is the same for every
		// visit.
		return MovedBy.encode(new MovedBy(MovedBy.Mover.Customer, null)).toString();
	}

	/**
	 * A visit already marked as moved by an employee still qualifies, so this action can switch
	 * the mark from office to customer.
	 */
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		return (super.isEligible(v, day)
			// Must be in calendar
			&& v.getCurrentOwner() == ServiceVisit.Origin.Calendar
			// Must be external 
			&& ServiceVisitUtil.isExternal(v)
			// Cannot already be marked
			&& MovedBy.getMovedByMover(v) != MovedBy.Mover.Customer);
	}
}
