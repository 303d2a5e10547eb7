/*
 * Serializes property sets, whose id, version and properties are all handled by the base class.
 * The type-specific part is therefore an empty object, and parsing simply builds a
 * DefaultPropertySet from the already decoded id, version and properties. Type id "propertySet"
 * gives the kind "dispatch#propertySet".
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.property.DefaultPropertySet;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertySetJSONUtil extends ResourceJSONUtil<PropertySet> {

	public PropertySetJSONUtil() {
		super("propertySet");
	}
	
	@Override
	protected JSONObject getResourceAsJSON(PropertySet ps, Version version) throws JSONException {
		return new JSONObject();
	}

	@Override
	protected PropertySet getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r)
			throws JSONException, ParseException {
		return new DefaultPropertySet(id, v, properties);
	}


}
