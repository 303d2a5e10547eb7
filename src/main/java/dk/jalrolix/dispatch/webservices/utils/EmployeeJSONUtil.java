/*
 * Converts employees to and from JSON in the same shape as customers: a full name plus geo
 * locations nested through a GeoLocationJSONUtil under "geoLocations".
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeJSONUtil extends ResourceJSONUtil<Employee> {

	private GeoLocationJSONUtil util;

	public EmployeeJSONUtil() {
		super("employee");
		this.util = new GeoLocationJSONUtil();
	}

	/**
	 * Employees report false here, so an empty resource-group set is not accepted for them.
	 */
	@Override
	public boolean acceptEmptyResourceGroups() {
		return false;
	}

	@Override
	protected JSONObject getResourceAsJSON(Employee e, Version version) throws JSONException {
		JSONObject json = new JSONObject();
		// "type" is written but not read by getResource.
		json.put("type", "Employee");
		json.put("fullname", e.getFullName());
		json.put("geoLocations", util.getResourcesAsJSON(e.getGeoLocations()));

		return json;
	}

	@Override
	protected Employee getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) throws JSONException, ParseException {
		String fullName = r.getString("fullname");

		// Both keys are required and a missing one throws JSONException; ParseException can only
		// come from this nested location parsing.
		List<GeoLocation> locations = util.getResourcesFromJSON(r.getJSONObject("geoLocations"));

		return EmployeeFactory.createEmployee(id, fullName, locations, properties, v);
	}



}
