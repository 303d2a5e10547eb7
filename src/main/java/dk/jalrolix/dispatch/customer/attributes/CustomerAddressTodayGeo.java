/*
 * Geo-address attribute for the customer's location on the current date. It differs from the
 * written-address version only in base class and id.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.attributes.AbstractGeoAddressAttribute;

import java.time.LocalDate;

public class CustomerAddressTodayGeo extends AbstractGeoAddressAttribute<Customer> {
	public static final String DEFAULT_ID = "geoaddress";

	public CustomerAddressTodayGeo() {
		super(DEFAULT_ID);
	}

	@Override
	public GeoLocation getGeoLocation(Customer c) {
		return	c.getGeoLocationOn(LocalDate.now());
	}


}
