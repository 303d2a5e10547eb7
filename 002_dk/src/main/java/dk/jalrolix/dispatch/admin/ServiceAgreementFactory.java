/*
 * Builds ServiceAgreement objects by passing every argument straight to the matching
 * ServiceAgreementImpl constructor, so callers depend only on the interface. The two short
 * overloads derive an agreement from an existing pattern with a new id and version, one of them
 * also taking a property map. The long overload sets every field explicitly.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.admin.impl.ServiceAgreementImpl;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public class ServiceAgreementFactory {

	public static ServiceAgreement createServiceAgreement(String id, ServiceAgreement pattern, Version version) {
		return new ServiceAgreementImpl(id, pattern, version);
	}


	public static ServiceAgreement createServiceAgreement(String id, ServiceAgreement pattern, Map<String,String> properties, Version version) {
		return new ServiceAgreementImpl(id, pattern, properties, version);
	}

	
	/**
	 * ServiceAgreementFamilyUtil.createChild calls this with a zero duration, the null version,
	 * and the parent's dates, customer and relations.
	 */
	public static ServiceAgreement createServiceAgreement(String id, LocalDate startdate, LocalDate enddate, Customer customer, String description, VisitFrequency freq, Hours hours, int duration, int requiredEmployees, List<GeoLocation> geoLocations, Map<String,String> properties, List<ServiceRelation> relations, Version version) {

		ServiceAgreement sa = new ServiceAgreementImpl(id, startdate, enddate, customer, description, freq, hours, duration, requiredEmployees, geoLocations, properties, relations, version);

		return sa;

	}


}
