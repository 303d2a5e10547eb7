/*
 * Converts service agreements to and from JSON for the resource JSON handling of its superclass.
 * Writing emits the agreement's duration, customer id, dates, frequency, visit hours, description
 * and geo locations, plus fixed values: one required employee, the encoding of all day groups, and
 * an empty relations array. Reading requires duration, customer, start, frequency, visit hours and
 * description, and treats end and geoLocations as optional. It then resolves the customer through
 * the customer service and passes everything to the factory.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class for converting {@link ServiceAgreement service agreements} to and
 * from JSON.
 */
public class ServiceAgreementJSONUtil extends ResourceJSONUtil<ServiceAgreement> {

    private CustomerService customerService;
	/**
	 * One geo location converter, used both when writing and when reading agreements.
	 */
	private GeoLocationJSONUtil util;
    
    public ServiceAgreementJSONUtil(CustomerService customerService, 
                PropertyService propertyService) {
        super("serviceagreement");
        this.customerService = customerService;
        this.util = new GeoLocationJSONUtil();
    }

    @Override
    protected JSONObject getResourceAsJSON(ServiceAgreement sa, Version version) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "ServiceAgreement");
        json.put("duration", sa.getDuration());
        json.put("customer", sa.getCustomerId());
        // Always 1; nothing on the agreement is consulted.
        json.put("requiredemployees", 1);
        json.put("start", DateFormatter.formatDateOnly(sa.getStartDate()));
        json.put("end", DateFormatter.formatDateOnly(sa.getEndDate(), null));
        // Encodes every day group from DayGroup.getDayGroups rather than a value taken from the
        // agreement.
        json.put("daygroups", DayGroup.encode(DayGroup.getDayGroups()));
        json.put("frequency", VisitFrequencyUtil.encodeFrequency(sa.getVisitFrequency()));
        json.put("visithours", HoursJSONConverter.toJSONObject(sa.getVisitHours()));
        json.put("description", sa.getDescription());
		json.put("geoLocations", util.getResourcesAsJSON(sa.getGeoLocations()));
        json.put("relations", new JSONArray());
        return json;
    }

    @Override
    protected ServiceAgreement getResource(String id, String sourceId, LocalDate date, 
                Map<String, String> properties, Version v, JSONObject r) 
                        throws JSONException, ParseException {
        // getInt and getString throw JSONException when the key is absent or cannot be converted,
        // so each field read this way is mandatory.
        int duration = r.getInt("duration");
        String customerId = r.getString("customer");
        LocalDate startDate = null;
        LocalDate endDate = null;
        // If start is missing or cannot be parsed, or end cannot be parsed, the request is
        // rejected with a JSONException.
        try {
            startDate = DateFormatter.parseDateOnly(r.getString("start"));
            // A missing end, or one holding only whitespace, leaves endDate null.
            if(r.has("end") && r.getString("end").trim().length() > 0) {
                endDate = DateFormatter.parseDateOnly(r.getString("end"));
            }
        } catch (Exception e) {
            // Any failure above, including a missing start key, prints its stack trace and is
            // rethrown as a JSONException carrying the original message.
            e.printStackTrace();
            throw new JSONException("Invalid start or end date: " + e.getMessage());
        }
        VisitFrequency freq = VisitFrequencyUtil.decodeFrequency(r.getString("frequency"));
        Hours hours = HoursJSONConverter.hoursFromJSONObject(r.getJSONObject("visithours"));
        String description = r.getString("description");
		// Without a geoLocations key the agreement gets an empty list rather than null.
		List<GeoLocation> locations = 
			r.has("geoLocations") ? util.getResourcesFromJSON(r.getJSONObject("geoLocations")): new LinkedList<>();
        // The customer is looked up by the id read above and handed to the factory as an object,
        // not as an id.
        Customer customer = customerService.getResource(customerId);
              
        return ServiceAgreementFactory.createServiceAgreement(id, startDate, endDate,
            customer, description, freq, hours, duration, locations, properties, v);
    }

}
