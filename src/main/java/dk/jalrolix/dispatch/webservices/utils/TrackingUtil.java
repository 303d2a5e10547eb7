/*
 * Converts an employee's tracking state to and from JSON wrapped under the kind
 * "dispatch#trackingstate". A state with a geolocation also carries its visit's "from" and
 * "duration", and is rebuilt with the geolocation constructor. Any other state is rebuilt from its
 * raw position.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.employeestate.EmployeeState;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.track.position.Position;
import dk.au.perpos.core.json.JSONTypeWrapper;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingUtil {

	public static JSONObject getTrackingStateAsJSON(EmployeeState s) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("id", s.getId());
		r.put("name", s.getName());
		r.put("timestamp", s.getTimeoutOfMeasurement());
		r.put("position", LocationSerializer.getPositionAsJSON(s.getPosition()));
		if(s.getGeoLocation() != null){
			r.put("geolocation", new GeoLocationJSONUtil().getResourceAsJSON(s.getGeoLocation()));
			// The embedded geolocation's "data.id" is overwritten with the employee name. This
			// depends on GeoLocationJSONUtil output holding a "data" object, and getJSONObject
			// throws if it does not.
			r.getJSONObject("geolocation").getJSONObject("data").put("id", s.getName());
			r.put("from", s.getVisitWhen().getFrom());
			r.put("duration", s.getVisitWhen().getDuration());
		}
		r.put("quality", s.getQuality().name());
		r.put("type", s.getType().name());
		r.put("version", s.getVersion());
		return JSONTypeWrapper.fold(r, "dispatch#trackingstate");	
	}
	
	public static EmployeeState getTrackingStateFromJSON(JSONObject json) throws JSONException, ParseException{
		JSONObject r = JSONTypeWrapper.unfold(json, "dispatch#trackingstate");
		String id = r.getString("id");
		// A missing name falls back to the id, and a missing timestamp to the current time in
		// milliseconds.
		String name = r.has("name") ? r.getString("name") : r.getString("id");
		Long timestamp = r.has("timestamp") ? r.getLong("timestamp") : (new Date()).getTime();
		EmployeeState.Quality quality = EmployeeState.Quality.valueOf(r.getString("quality"));
		EmployeeState.Type type = EmployeeState.Type.valueOf(r.getString("type"));
		// "position" is required even when a geolocation is present, because it is read before the
		// branch and getJSONObject throws if it is missing.
		JSONObject p = r.getJSONObject("position");
		
		//version is optional
		long version = r.has("version") ? r.getLong("version") : 0L;
		
		if(r.has("geolocation")){
		GeoLocation  gl = new GeoLocationJSONUtil().getResourceFromJSON(r.getJSONObject("geolocation"));
		// In this branch "from" and "duration" become required, and the position read above is not
		// used.
		When when =  new When(r.getInt("from"), r.getInt("duration"));
		return new EmployeeState(id, name, gl, when, timestamp, quality, type, version);
		}
		
		Position po =  LocationSerializer.getPosition(p);
		return new EmployeeState(id,name,po,timestamp,quality,type, version);
	}
}
