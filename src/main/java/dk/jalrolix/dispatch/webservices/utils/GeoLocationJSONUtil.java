/*
 * Converts a geo location, an address plus a position, to and from JSON, delegating position
 * encoding to LocationSerializer.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.Position;
import dk.jalrolix.track.position.WGS84Position;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationJSONUtil extends ResourceJSONUtil<GeoLocation> {
	
	public GeoLocationJSONUtil() {
		super("geolocation");
	}
	
	@Override
	public JSONObject getResourceAsJSON(GeoLocation n, Version v) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("address", n.getGeoLocatedAddress());
		r.put("position", LocationSerializer.getPositionAsJSON(n.getPosition()));

		return r;
	}

	@Override
	protected GeoLocation getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) throws JSONException {
		// Both keys are optional on read: a missing address becomes an empty string and a missing
		// position becomes null.
		String address = r.has("address") ? r.getString("address") : "";
		Position position = r.has("position") ? LocationSerializer.getPosition(r.getJSONObject("position")) : null;

		// The parsed position must be a WGS84Position or the cast throws ClassCastException; a
		// null position passes the cast.
		return GeoLocationFactory.createGeoLocation(id, address, (WGS84Position)position, properties, v);
	}


}
