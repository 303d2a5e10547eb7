/*
 * Written-address attribute for a customer's second location. Its tooltip also states the period
 * of the address valid today.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.attributes.AbstractWrittenAddressAttribute;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;

import java.time.LocalDate;
import java.util.List;

public class CustomerAddress2 extends AbstractWrittenAddressAttribute<Customer> {

	public static final String DEFAULT_ID = "address2";

	public CustomerAddress2() {
		super(DEFAULT_ID);
	}

	@Override
	protected GeoLocation getGeoLocation(Customer c) {
		List<GeoLocation> locations = c.getGeoLocations();
		// The second location is shown only when there are at least two and the first is not the
		// customer's current location; otherwise the result is null.
		return locations.size() >= 2 && !locations.get(0).equals(c.getGeoLocation()) ? locations.get(1) : null;
	}

	
	@Override
	public String getToolTipText(Customer r) {
		String adr = super.getToolTipText(r);
		if (adr != null) {
			// prefix the tooltip with the period of the address valid today
			for (ActiveResourceInactivePeriod p : r.getGeoLocationPeriods()) {
				if ( p.includes(LocalDate.now(), -1)) {
					String from = p.getFrom() != null ? translate("FROM") + " " + p.getFrom() + " " : "";
					String to = p.getTo() != null ? translate("TO") + " " + p.getTo() : "";
					// Inserts the from/to text right after the opening html tag; each bound is
					// left out when it is not set.
					adr = adr.replace("<html>", "<html><p>" + from + to);
				}
			}
		}
		return adr;
	}

	
	
}
