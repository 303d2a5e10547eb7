/*
 * Returns the full name of the visit's customer under DEFAULT_ID or an id the caller chooses; the
 * visit must have a customer, as getCustomer() is used without a check.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class VisitCustomerName extends AbstractResourceAttribute<ServiceVisit> {

	public static final String DEFAULT_ID = "customername";
	
	public VisitCustomerName() {
		super(DEFAULT_ID);
	}
	
	public VisitCustomerName(String id) {
		super(id);
	}
	
	@Override
	public String getAttribute(ServiceVisit v) {
		return v.getCustomer().getFullName();
	}
	
}
