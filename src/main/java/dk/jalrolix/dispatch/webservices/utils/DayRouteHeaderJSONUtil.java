/*
 * Converts day route headers to and from JSON. The route and the assigned employee are stored as
 * ids and resolved back through RouteService and EmployeeService on read.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DayRouteHeaderJSONUtil extends ResourceJSONUtil<DayRouteHeader>{

	private EmployeeService employeeService;
	private RouteService routeService;


	public DayRouteHeaderJSONUtil(EmployeeService employeeService, RouteService routeService) {
		super("dayrouteheader");
		this.employeeService = employeeService;
		this.routeService = routeService;
	}

	@Override
	protected JSONObject getResourceAsJSON(DayRouteHeader drh, Version version) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("route", drh.getRouteId());
		// org.json drops a key whose value is null, so a header without an assigned employee has
		// no "employee" key, which getResource reads back as a null employee.
		json.put("employee", drh.getAssignedEmployeeId());
		json.put("defaultEmployeeAssigned", drh.isAssignedEmployeeDefault());

		return json;
	}


	@Override
	protected DayRouteHeader getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) throws JSONException{
		// The route key is required; the Route that is looked up is passed to the factory without
		// a null check.
		Route route = routeService.getResource(r.getString("route"));
		Employee emp = null;

		if(r.has("employee")) {
			emp = employeeService.getResource(r.getString("employee"));
		}

		// Required: a missing key makes getBoolean throw JSONException.
		boolean assignedDefaultEmployee = r.getBoolean("defaultEmployeeAssigned");

		// The date comes from the caller's argument, not from the JSON body.
		return DayRouteHeaderFactory.createDayRouteHeader(route, date, emp, assignedDefaultEmployee, properties, v);
	}
	
}
