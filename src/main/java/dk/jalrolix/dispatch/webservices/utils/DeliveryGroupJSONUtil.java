/*
 * Converts delivery groups to and from JSON with no fields of their own: a group is rebuilt only
 * from its id, properties and version, and always serialises to an empty object.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryGroupJSONUtil extends ResourceJSONUtil<DeliveryGroup> {

	public DeliveryGroupJSONUtil() {
		super("deliverygroup");
	}
	
	@Override
	protected DeliveryGroup getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) {
		return new DeliveryGroup(id, properties, v);
	}

	@Override
	protected JSONObject getResourceAsJSON(DeliveryGroup r, Version version) throws JSONException {
		JSONObject json = new JSONObject();
		return json;
	}

}
