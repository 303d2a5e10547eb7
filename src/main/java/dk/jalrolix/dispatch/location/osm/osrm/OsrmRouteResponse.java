/*
 * Wraps one OSRM JSON reply and reads the route's total distance and duration in the layout of the
 * given server version. Version 5 uses the first entry of routes, and every other version uses
 * route_summary; a missing key surfaces as JSONException.
 */
package dk.jalrolix.dispatch.location.osm.osrm;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OsrmRouteResponse {
	JSONObject response = null;
	private boolean isServerVersion5;
	 
	public OsrmRouteResponse(JSONObject response, boolean isServerVersion5) {
		this.response = response;
		this.isServerVersion5 = isServerVersion5;
    }

    public Date getDate(String dateId) throws JSONException {
        return getDate(response.getJSONObject("plan"), dateId);
    }
 
    public Long getDuration() throws JSONException {
    	return (isServerVersion5 ? response.getJSONArray("routes").getJSONObject(0).getLong("duration") : response.getJSONObject("route_summary").getLong("total_time"));
    }

    public Long getDistance() throws JSONException {
    	return (isServerVersion5 ? response.getJSONArray("routes").getJSONObject(0).getLong("distance") : response.getJSONObject("route_summary").getLong("total_distance"));
    }

    /**
     * Returns the current time whatever the arguments are, although the public getDate still
     * throws when the reply has no plan object.
     */
    private Date getDate(JSONObject jsonObject, String dateId) throws JSONException {
        return new Date();
    }
}
