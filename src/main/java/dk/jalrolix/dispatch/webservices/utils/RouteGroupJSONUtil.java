/*
 * Serializes route groups under the kind "dispatch#routegroup", with lists keyed "routegroups".
 * Only the base fields are carried, so the type-specific JSON is empty. Parsing delegates to
 * RouteGroupFactory with the decoded id, properties and version.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupFactory;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteGroupJSONUtil extends ResourceJSONUtil<RouteGroup> {

	public RouteGroupJSONUtil() {
		super("routegroup");
	}
	@Override
	protected RouteGroup getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) {
		return RouteGroupFactory.createRouteGroup(id, properties, v);
	}

	@Override
	protected JSONObject getResourceAsJSON(RouteGroup r, Version version) throws JSONException {
		JSONObject json = new JSONObject();
		// No additional data
		return json;
	}

}
