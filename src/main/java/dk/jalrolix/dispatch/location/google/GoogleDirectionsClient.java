/*
 * Turns a list of waypoints into one Transport per consecutive pair by calling the Google
 * Directions web service. handleRequest splits the list into chunks that share their end points
 * and sends each chunk as origin, destination and intermediate waypoints, keeping only responses
 * with status OK. parseGoogleJSON then flattens the legs of all kept responses in order and checks
 * that their count matches. The API key comes from a GoogleGeoEncodingClient monitor and may
 * change after construction.
 */
package dk.jalrolix.dispatch.location.google;

import dk.jalrolix.dispatch.location.GeoDistanceQuality;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GoogleWebClient;
import dk.jalrolix.dispatch.location.Transport;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.location.TransportStatus;
import dk.jalrolix.dispatch.location.impl.DirectionsClient;
import dk.jalrolix.dispatch.location.impl.WebClientUtil;
import dk.jalrolix.dispatch.property.PropertyService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDirectionsClient
        extends DirectionsClient
        implements GoogleWebClient
{
    private String url = "https://maps.googleapis.com/maps/api/directions/json";
    private String googleApiKey;
    private final long requestDelay;
    /**
     * Legs per request: each chunk spans up to MAX_WAYPOINTS legs, so at most MAX_WAYPOINTS - 1
     * points go in the waypoints parameter between origin and destination.
     */
    private int MAX_WAYPOINTS = 23;


    public GoogleDirectionsClient(TransportMode transportMode, PropertyService propertyService)
    {
        super(propertyService, transportMode);

        // The encoding client is created only to share its key handling; the callback receives the
        // current key at once and any later change.
        new GoogleGeoEncodingClient(propertyService)
                .addAPIKeyMonitor(key -> googleApiKey = key);

        // Read from the environment property, defaulting to 1000, and returned by getRequestDelay.
        requestDelay = propertyService.getEnvironmentPropertyUtils()
                .getInt("dk.jalrolix.dispatch.direction.requestdelay", 1000);
    }


    @Override
    public long getRequestDelay()
    {
        return requestDelay;
    }


    /**
     * Sends the waypoints to the Google Directions service in chunks.
     * The resulting transports are ordered corresponding to the waypoints.
     */
    @Override
    protected List<Transport> handleRequest(List<GeoLocation> waypoints)
            throws MalformedURLException, URISyntaxException, IOException, JSONException
    {
        List<JSONObject> responces = new LinkedList<JSONObject>();

        // Dispatch requests that can handle the number of waypoints allowed by google
        for (int i = 0; i < waypoints.size() - 1; i += MAX_WAYPOINTS)
        {
            List<WebClientUtil.ParamPair> param = new ArrayList<WebClientUtil.ParamPair>();

            // Worked example with 50 waypoints: i=0 gives j=23, i=23 gives j=46, i=46 gives j=49,
            // and i=69 ends the loop. The chunks yield 23, 23 and 3 legs, 49 in all, which is one
            // per pair. With one waypoint no request is sent.
            int j = Math.min(i + MAX_WAYPOINTS + 1, waypoints.size()) - 1;
            // google directions api
            // origin = first stop, destination last directly, waypoints between the two
            param.add(new WebClientUtil.ParamPair("origin", WebClientUtil.toLatLng(waypoints.get(i).getPosition())));
            param.add(new WebClientUtil.ParamPair("destination", WebClientUtil.toLatLng(waypoints.get(j).getPosition())));
            param.add(new WebClientUtil.ParamPair("sensor", "false"));
            if (googleApiKey != null)
            {
                param.add(new WebClientUtil.ParamPair("key", googleApiKey));
            }
            // Two adjacent points need no waypoints parameter; otherwise the points strictly
            // between i and j are joined with a pipe.
            if (i + 1 < j)
            {
                StringBuffer wps = new StringBuffer();
                for (int k = i + 1; k < j; k++)
                {
                    if (k != i + 1)
                    {
                        wps.append("|");
                    }
                    wps.append(WebClientUtil.toLatLng(waypoints.get(k).getPosition()));
                }

                param.add(new WebClientUtil.ParamPair("waypoints", wps.toString()));
            }
            JSONObject o = WebClientUtil.request(url, param);
            String status = o.getString("status");
            // A chunk whose status is not OK is only logged. Its legs are then missing, so the
            // count check in parseGoogleJSON returns an empty list.
            if (status.equals("OK"))
            {
                log.info("Google directions lockup: " + status);
                responces.add(o);
            }
            else
            {
                log.warning("Google directions lockup: " + status);
            }

        }

        return parseGoogleJSON(responces, waypoints);
    }


    private List<Transport> parseGoogleJSON(List<JSONObject> objs, List<GeoLocation> waypoints)
            throws JSONException
    {

        List<JSONObject> legs = new LinkedList<JSONObject>();
        for (JSONObject o : objs)
        {
            // Only the first route of each response is read.
            JSONObject r = o
                    .getJSONArray("routes")
                    .getJSONObject(0);

            JSONArray l = r.getJSONArray("legs");

            for (int i = 0; i < l.length(); i++)
            {
                JSONObject leg = l.getJSONObject(i);
                legs.add(leg);
            }
        }

        // Also covers an empty waypoint list, where the expected count is -1 and no legs exist.
        if (legs.size() != waypoints.size() - 1)
        {
            String status = "Google directions lockup: number of legs in response  <"
                    + legs.size() + "> does not match to number in the request <" + (waypoints.size() - 1) + ">";

            log.warning(status);
            return Collections.emptyList();
        }

        List<Transport> transports = new ArrayList<Transport>(waypoints.size());
        for (JSONObject leg : legs)
        {
            // Each leg becomes a Car transport of RoadMap quality with the leg's distance and
            // duration values, which the service gives in metres and seconds.
            transports.add(new Transport(
                    TransportMode.Car,
                    leg.getJSONObject("distance").getDouble("value"),
                    leg.getJSONObject("duration").getDouble("value"),
                    GeoDistanceQuality.RoadMap, TransportStatus.UPDATED));
        }

        return transports;
    }


    @Override
    protected Transport handleSingleRequest(GeoLocation from, GeoLocation to) throws Exception
    {
        // Sends the pair as a one-leg request; an empty result from handleRequest makes get(0)
        // throw IndexOutOfBoundsException.
        return handleRequest(Arrays.asList(from, to)).get(0);
    }
}
