/*
 * Turns an ordered list of waypoints into road distance and duration by querying an OSRM routing
 * server. The URL layout, coordinate order and query parameters depend on the configured server
 * version. handleRequest walks the waypoints in chunks and builds a from/to pair for each chunk
 * with getPlace, getPostfix and getParams. It sends each pair through WebClientUtil and collects
 * the JSON replies, which parseJSON turns into a Transport via OsrmRouteResponse.
 * handleSingleRequest reuses the same path for a two-point trip.
 */
package dk.jalrolix.dispatch.location.osm.osrm;

import dk.jalrolix.dispatch.location.GeoDistanceQuality;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Transport;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.location.TransportStatus;
import dk.jalrolix.dispatch.location.impl.DirectionsClient;
import dk.jalrolix.dispatch.location.impl.WebClientUtil;
import dk.jalrolix.dispatch.property.PropertyService;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class OsrmDirectionsClient extends DirectionsClient {

	private final String url;
	private final int serverVersion;
	/**
	 * Time in milliseconds of the last throttled connection warning; starting at 0 lets the first
	 * failure log it at once.
	 */
	private long lastConnectionWarning;
	private final TransportMode transportMode;

	public OsrmDirectionsClient(String url, TransportMode transportMode, int serverVersion, PropertyService propertyService) {
		super(propertyService, transportMode);

		// serverVersion is assigned before url because getEndPoint reads it while the url is
		// built.
		this.serverVersion = serverVersion;
		//Add version specific endpoint
		this.url = url + getEndPoint();
		this.transportMode = transportMode;
	}
	
	private String getEndPoint() {
		// Version 4 needs the /viaroute path. Every other version uses the base URL as given, and
		// version 5 appends its coordinates later through getPostfix.
		return (serverVersion == 4) ? "/viaroute" : "";
	}

	@Override
	protected List<Transport> handleRequest(List<GeoLocation> waypoints) throws JSONException {		 
		List<JSONObject> responses = new LinkedList<>();
		List<Transport> samePlaceTransports = new ArrayList<>(); //Returned when from and to are the same place
		// The loop steps by 8 and ends each chunk 8 places on, so neighbouring chunks share a
		// waypoint: with 20 waypoints the pairs are 0→8, 8→16 and 16→19. Only the first and last
		// waypoint of a chunk are sent. With fewer than two waypoints the loop does not run and an
		// empty list is returned.
		for (int i = 0; i<waypoints.size() - 1; i += 8) {
			 int j = Math.min(i + 9, waypoints.size()) - 1;
			 Date date = new Date();
			 Calendar calendar = Calendar.getInstance();
			 calendar.setTime(date);
			 GeoLocation from = waypoints.get(i);
			 GeoLocation to = waypoints.get(j);
			 
			 String fromPlace = getPlace(from.getPosition().getLongitude(), from.getPosition().getLatitude());
			 String toPlace = getPlace(to.getPosition().getLongitude(), to.getPosition().getLatitude());

			 // Places are compared as formatted coordinate strings, so two positions count as the
			 // same place only when their text forms match exactly.
			 if (fromPlace.compareTo(toPlace) != 0) { //The from and to should not be the same!
				 List<WebClientUtil.ParamPair> param = getParams(fromPlace, toPlace);

				 try {
					String postfix = getPostfix(fromPlace, toPlace);
 	 		    	log.info("OSRM directions lockup from=" +  from.getId() + " to=" + to.getId());
					JSONObject o = WebClientUtil.request(url + postfix, param);
					log.info("OSRM directions lockup: OK");
					responses.add(o);
				 } catch (ConnectException ex) {
					 log.log(Level.WARNING, "Could not connect to OSRM server", ex);
					 if (lastConnectionWarning < new Date().getTime() - 60 * 1000) { 
						log.warning("OSRM directions lockup error: " + ex.getMessage());
						lastConnectionWarning = new Date().getTime();
			 	 	 }
		         } catch (Exception ex) { //Other lookup errors
			 	 	 log.warning("OSRM directions lockup error: " + ex.getMessage()); 
				 }
			 } else if (fromPlace.compareTo(toPlace) == 0) {
				 // When no response has been collected yet, a trip from a place to itself returns at
				 // once with a single zero-distance, zero-duration transport.
				 if (responses.isEmpty()) {
					 samePlaceTransports.add(new Transport(transportMode, 0, 0, GeoDistanceQuality.RoadMap, TransportStatus.UPDATED));
					 return samePlaceTransports;
				 }
			 }
		}


		// When every lookup failed or was skipped, the result is an empty list rather than an
		// exception.
		if (responses.size() > 0)
			return parseJSON(responses);
		else
			return Collections.emptyList();
	}
	
	@Override
	protected Transport handleSingleRequest(GeoLocation from, GeoLocation to) throws Exception {
		List<Transport> transports = handleRequest(Arrays.asList(from,to));
		// Returns null when the lookup failed or gave nothing; a same-place pair yields the
		// zero-distance transport instead.
		return !transports.isEmpty() ? transports.get(0) : null;
	}
		 
	private String getPlace(double longitude, double latitude) {
		 // Version 5 wants longitude first, e.g. longitude 10.2 and latitude 56.1 give
		 // "10.2,56.1"; other versions get "56.1,10.2".
		 return (isVersion5() ? (longitude + "," + latitude) : (latitude + "," + longitude));
	}
	
	private String getPostfix(String fromPlace, String toPlace) {
		// For version 5 both places go into the path as "/from;to". Other versions carry them in
		// loc parameters, so their postfix is empty.
		return (isVersion5() ? ("/" + fromPlace + ";" + toPlace) : "");
	}
	
	private ArrayList<WebClientUtil.ParamPair> getParams(String fromPlace, String toPlace) {
		 ArrayList<WebClientUtil.ParamPair> params = new ArrayList<>();
		 // Servers other than version 5 take JSON output, z set to 9, two loc parameters in
		 // from/to order and no instructions. Version 5 only gets overview=false, which leaves out
		 // the route geometry.
		 if (!isVersion5()) {
			params.add(new WebClientUtil.ParamPair("output", "json"));
		 	params.add(new WebClientUtil.ParamPair("z", "9"));
		 	params.add(new WebClientUtil.ParamPair("loc", fromPlace));
		 	params.add(new WebClientUtil.ParamPair("loc", toPlace));
		    params.add(new WebClientUtil.ParamPair("instructions", "false"));
		 } else {
			params.add(new WebClientUtil.ParamPair("overview", "false"));
		 }
		 return params;
	}

	private List<Transport> parseJSON(List<JSONObject> objs) throws JSONException {
			// Only the first collected response is parsed, so with several chunks the Transport
			// reflects the first chunk's route.
			OsrmRouteResponse routeResponse = new OsrmRouteResponse(objs.get(0), isVersion5());
			Long totalDistance = routeResponse.getDistance();
			Long totalDuration = routeResponse.getDuration();
			
			// A zero in either value zeroes the other, e.g. distance 0 with duration 42 becomes 0
			// and 0, so the Transport never has a distance without a duration or the reverse.
			if (totalDistance == 0) {
				totalDuration = 0L;
			} else if (totalDuration == 0) {
				totalDistance = 0L;
			}	
			ArrayList<Transport> transports = new ArrayList<>();
		 	transports.add(new Transport(transportMode, totalDistance, totalDuration,
		                   GeoDistanceQuality.RoadMap, TransportStatus.UPDATED));
		 	
		 	return transports;
	}
	
	private boolean isVersion5() {
		return (serverVersion == 5);
	}

}
