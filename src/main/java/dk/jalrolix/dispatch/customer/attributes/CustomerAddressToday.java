/*
 * Written-address attribute for the location the customer has on the current date, looked up again
 * with LocalDate.now() on each call.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.attributes.AbstractWrittenAddressAttribute;

import java.time.LocalDate;

public class CustomerAddressToday extends AbstractWrittenAddressAttribute<Customer>{
	public static final String DEFAULT_ID="address";

	public CustomerAddressToday() {
		super(DEFAULT_ID);
	}

	@Override
	public GeoLocation getGeoLocation(Customer c) {
		return	c.getGeoLocationOn(LocalDate.now());
	}


}
