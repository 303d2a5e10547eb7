/*
 * Creates customers backed by the default implementation and formats a customer as one line of
 * text. The shorter create methods fill in a random UUID id and/or the null version, then delegate
 * to the full one.
 */
package dk.jalrolix.dispatch.customer;

import dk.jalrolix.dispatch.customer.impl.DefaultCustomer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.Version;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class CustomerFactory {

	public static Customer createCustomer(String fullName, List<GeoLocation> locations, Map<String, String> properties) {
		return createCustomer(UUID.randomUUID().toString(), fullName, locations, properties, Version.getNullVersion());
	}
	
	public static Customer createCustomer(String id, String fullName, List<GeoLocation> locations, Map<String, String> properties) {
		return createCustomer(id, fullName, locations, properties, Version.getNullVersion());
	}
	
	public static Customer createCustomer(String id, String fullName, List<GeoLocation> locations, Map<String, String> properties, Version v) {
		Customer c = new DefaultCustomer(id, fullName, locations, properties, v);
		return c;
	}
	
	/**
	 * Builds "name (parts)" from the chosen parts in the order CPR, phone, address. A missing CPR
	 * or phone is skipped, and a missing address shows as "?". With only showPhone and phone 1234
	 * the result is "Name (Tlf: 1234)"; when no part is shown, the result is just the name.
	 */
	public static String getResourceAsString(Customer p, boolean showAddress, boolean showCPR, boolean showPhone) {
		List<String> s = new LinkedList<String>();
		if (showCPR) {
			String cpr = p.getProperty(Customer.PROPERTY_CPR);
			if (cpr != null) {
				s.add("CPR: " + cpr);
			}
		}
		if (showPhone) {
			String v = p.getProperty("phone");
			if (v != null) {
				s.add("Tlf: " + v);
			}
		}
		
		if (showAddress) {
			String adr = Optional.ofNullable(p.getAddress()).orElse("?");
			s.add(adr);
		}
		return p.getFullName() + (s.isEmpty() ? "" : (" (" + String.join(", ", s) + ")"));
	}
	
}
