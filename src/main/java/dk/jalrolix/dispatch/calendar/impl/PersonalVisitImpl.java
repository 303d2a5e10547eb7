package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;

/**
 * The implementation of a {@link PersonalVisit}. It wraps a {@link ServiceVisit}.
 * 
 *
 */
public class PersonalVisitImpl extends DefaultServiceVisit implements PersonalVisit{
	
	private boolean isCustomer;
	
	/**
	 * @param v = the wrapped service visit.
	 */
	public PersonalVisitImpl(ServiceVisit v, boolean isCustomer) {
		// Every field is taken from v when constructed. Only isCustomer comes from the caller, not
		// from the wrapped visit.
		super(v.getCurrentOwner(), v.getId(), v.getCustomer(), v.getServiceAgreement(), v.getRouteId(), v.when(), v.getProperties(), v.getVersion());
		this.isCustomer = isCustomer;
	}

	@Override
	public boolean isCustomer() {
		return isCustomer;
	}
}
