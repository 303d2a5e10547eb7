/*
 * Serializes resource groups under the kind "dispatch#resourcegroup". Only the base fields (id,
 * version and properties) are carried, so the type-specific JSON is empty and parsing builds the
 * group from the decoded properties.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceGroupJSONUtil extends ResourceJSONUtil<ResourceGroup> {

	public ResourceGroupJSONUtil() {
		super("resourcegroup");
	}
	@Override
	protected ResourceGroup getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) {
		return new ResourceGroup(id, properties, v);
	}

	@Override
	protected JSONObject getResourceAsJSON(ResourceGroup rg, Version version) throws JSONException {
		var json = new JSONObject();
		// No additional data
		return json;
	}

}
