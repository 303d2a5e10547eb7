/*
 * Returns the address of the visit's customer; the visit must have a customer, since getCustomer()
 * is used without a null check.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class VisitCustomerAddress extends AbstractResourceAttribute<ServiceVisit> {

	private static final String ID = "address";
	
	public VisitCustomerAddress() {
		super(ID);
	}
	
	@Override
	public String getAttribute(ServiceVisit v) {
		return v.getCustomer().getAddress();
	}
	
}
