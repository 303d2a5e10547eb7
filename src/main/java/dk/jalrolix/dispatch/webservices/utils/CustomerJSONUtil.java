/*
 * Converts customers to and from JSON, nesting their geo locations through a GeoLocationJSONUtil,
 * so both directions use the same format under "geoLocations".
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerJSONUtil extends ResourceJSONUtil<Customer> {

	private GeoLocationJSONUtil util;

	public CustomerJSONUtil() {
		super("customer");
		this.util = new GeoLocationJSONUtil();
	}

	/**
	 * Customers report false here, so an empty resource-group set is not accepted for them.
	 */
	@Override
	public boolean acceptEmptyResourceGroups() {
		return false;
	}

	@Override
	protected JSONObject getResourceAsJSON(Customer c, Version version) throws JSONException {
		JSONObject json = new JSONObject();
		// The "type" marker is written but never read back by getResource.
		json.put("type", "Customer");
		json.put("fullname", c.getFullName());
		json.put("geoLocations", util.getResourcesAsJSON(c.getGeoLocations()));
		return json;
	}

	@Override
	protected Customer getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) throws JSONException, ParseException {
		// fullname and geoLocations are both required; getString or getJSONObject throws
		// JSONException when either key is missing.
		String fullName = r.getString("fullname");

		List<GeoLocation> locations = util.getResourcesFromJSON(r.getJSONObject("geoLocations"));

		return CustomerFactory.createCustomer(id, fullName, locations, properties, v);
	}



}
