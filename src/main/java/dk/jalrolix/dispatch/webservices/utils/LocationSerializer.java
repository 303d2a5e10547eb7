/*
 * Converts positions to and from JSON, supporting three kinds: cartesian, WGS84 and UTM.
 * getPositionAsJSON writes the fields of the matching kind into a flat object and wraps it with
 * JSONTypeWrapper.fold under a kind tag. getPosition reads that tag back from the "kind" field and
 * unfolds with the same tag, so the tag strings in both methods must stay identical.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.track.position.CartesianPosition;
import dk.jalrolix.track.position.Position;
import dk.jalrolix.track.position.UTMPosition;
import dk.jalrolix.track.position.WGS84Position;
import dk.au.perpos.core.json.JSONTypeWrapper;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSerializer {

	
	protected final Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * Shared by both directions so that the WGS84 keys written and read always match.
	 */
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";

	public static JSONObject getPositionAsJSON(Position position) throws JSONException {

		// A null position yields null rather than an exception, so callers must handle a null
		// result.
		if (position == null) {
			return null;
		}

		JSONObject p = new JSONObject();

		// The first matching instanceof branch decides the format.
		if (position instanceof CartesianPosition) {
			var cartesianPosition = (CartesianPosition) position;
			p.put("x", cartesianPosition.getX());
			p.put("y", cartesianPosition.getY());
			p.put("z", cartesianPosition.getZ());
			p.put("model", cartesianPosition.getCRS());
			return JSONTypeWrapper.fold(p, "position#cartesian");
		} else if (position instanceof WGS84Position) {
			var wgs84Position = (WGS84Position) position;
			p.put(LATITUDE, wgs84Position.getLatitude());
			p.put(LONGITUDE, wgs84Position.getLongitude());
			p.put("altitude", wgs84Position.getAltitudeOverWGS84Ellipsoid());
			return JSONTypeWrapper.fold(p, "position#wgs84");
		} else if (position instanceof UTMPosition) {
			var utmPosition = (UTMPosition) position;
			p.put("easting", utmPosition.getEasting());
			p.put("northing", utmPosition.getNorthing());
			p.put("crs", utmPosition.getCRS());
			return JSONTypeWrapper.fold(p, "position#utm");
		}

		// Any other Position subtype fails with a JSONException instead of being silently dropped.
		throw new JSONException("Unknown position format: " + position.getClass());
	}

	public static Position getPosition(JSONObject object) throws JSONException {
		// org.json's getString throws JSONException when "kind" is absent, so untagged input fails
		// here.
		String mykind = object.getString("kind");
			
		if ("position#cartesian".equals(mykind)) {
			JSONObject o = JSONTypeWrapper.unfold(object, mykind);
			return new CartesianPosition(o.getDouble("x"), o.getDouble("y"), o.getDouble("z"), o.getString("model"));
		}
		
		if ("position#wgs84".equals(mykind)) {
			JSONObject o = JSONTypeWrapper.unfold(object, mykind);
			return new WGS84Position(o.getDouble(LATITUDE), o.getDouble(LONGITUDE), o.getDouble("altitude"), WGS84Position.AltitudeReference.ENCODES_ALTITUDE_OVER_WGS84ELLIPSOID);
		}
		
		if ("position#utm".equals(mykind)) {
			JSONObject o = JSONTypeWrapper.unfold(object, mykind);
			return new UTMPosition(o.getDouble("easting"), o.getDouble("northing"), o.getString("crs"));
		}
		
		// An unknown tag fails rather than returning null.
		throw new JSONException("Unknown position object: " + object);
	}
	
}
