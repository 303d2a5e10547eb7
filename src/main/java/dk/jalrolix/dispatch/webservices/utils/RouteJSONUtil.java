/*
 * Converts routes to and from JSON for the "route" resource kind. Writing records only the route's
 * default employee, under "sourceId". Reading ignores the JSON body and the date, and builds the
 * route from the id, source id, properties and version it is given.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteJSONUtil extends ResourceJSONUtil<Route> {

	public RouteJSONUtil() {
		super("route");
	}
	
	@Override
	protected Route getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v,
			JSONObject r) {
		return RouteFactory.createRoute(id, sourceId, properties, v);
	}

	@Override
	protected JSONObject getResourceAsJSON(Route r, Version version) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("sourceId", r.getDefaultEmployee());
		return json;
	}

}
