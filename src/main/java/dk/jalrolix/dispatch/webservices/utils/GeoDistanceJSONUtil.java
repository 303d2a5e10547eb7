/*
 * Converts the distance between two points to and from JSON. Only the car transport mode is
 * written; on read the distance, duration and quality go to the factory without a mode, with the
 * quality string mapped back to GeoDistanceQuality.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceFactory;
import dk.jalrolix.dispatch.location.GeoDistanceQuality;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoDistanceJSONUtil extends ResourceJSONUtil<GeoDistance> {

	public GeoDistanceJSONUtil() {
		super("geodistance");
	}
	
	@Override
	public JSONObject getResourceAsJSON(GeoDistance n, Version v) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("from", n.getFrom());
		r.put("to", n.getTo());
		// Values for other transport modes are not written.
		r.put("distance", n.getDistance(TransportMode.Car));
		r.put("duration", n.getDuration(TransportMode.Car));
		// getResource reads this back as a string and matches it against BeeLine, Approximated and
		// RoadMap.
		r.put("quality", n.getQuality(TransportMode.Car));

		return r;
	}

	@Override
	protected GeoDistance getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) throws JSONException {
		String from = r.getString("from");
		String to = r.getString("to");
		// distance and duration are required numbers; getDouble throws JSONException if a key is
		// missing or not numeric.
		double distance = r.getDouble("distance");
		double duration = r.getDouble("duration");
		String qualityString = r.getString("quality");

		GeoDistanceQuality quality;
		// Matching is exact and case-sensitive: "Approximated" maps to Approximated, while
		// "roadmap" or any other unmatched string falls to the default and becomes Unknown.
		switch(qualityString) {
			case "BeeLine":
				quality = GeoDistanceQuality.BeeLine;
				break;
			case "Approximated":
				quality = GeoDistanceQuality.Approximated;
				break;
			case "RoadMap":
				quality = GeoDistanceQuality.RoadMap;
				break;
			default:
				quality = GeoDistanceQuality.Unknown;
		}

		return GeoDistanceFactory.create(from, to, distance, duration, quality, properties, v);
	}

	

}
