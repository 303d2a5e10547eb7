package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.attributes.CustomerAddressToday;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.attributes.AbstractWrittenAddressAttribute;

import java.util.Optional;

/**
 * Determines the geolocation of a ServiceAgreement's address. If no geolocation is set for
 * the ServiceAgreement itself, the geolocation of the customer is used.
 * 
 *
 */
public class ServiceAgreementAddressToday extends AbstractWrittenAddressAttribute<ServiceAgreement> {
	public static final String DEFAULT_ID = "address";
	
	CustomerAddressToday customerAdress = new CustomerAddressToday();

	public ServiceAgreementAddressToday() {
		super(DEFAULT_ID);		
	}

	@Override
	protected GeoLocation getGeoLocation(ServiceAgreement sa) {
		// orElse evaluates its argument first, so the customer's geolocation is computed even when
		// the agreement has its own. getCustomer() must therefore be usable here.
		return Optional.ofNullable(sa.getGeoLocation()).orElse(customerAdress.getGeoLocation(sa.getCustomer()));
	}

}
