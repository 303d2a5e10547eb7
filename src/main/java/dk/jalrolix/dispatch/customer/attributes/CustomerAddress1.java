/*
 * Written-address attribute for a customer's first stored location, or null when the customer has
 * no locations.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.attributes.AbstractWrittenAddressAttribute;

import java.util.List;

public class CustomerAddress1 extends AbstractWrittenAddressAttribute<Customer> {
	public static final String DEFAULT_ID = "address1";

	public CustomerAddress1() {
		super(DEFAULT_ID);
	}

	@Override
	protected GeoLocation getGeoLocation(Customer c) {
		List<GeoLocation> locations = c.getGeoLocations();
		return locations.isEmpty() ? null : locations.get(0);
	}
	
		
}
