package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceFactory;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoDistanceUtil;
import dk.jalrolix.dispatch.location.Transport;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoDistanceServiceProxy extends GenericServiceProxy<GeoDistance> implements GeoDistanceService, WebClient {

    /**
     * Created once in the constructor; requestDistance asks it which transport modes are supported
     * before fetching.
     */
    private TransportUtil transportUtil;

    public GeoDistanceServiceProxy(String host, ResourceJSONUtil<GeoDistance> util, PropertyService propertyService) {
        super(host, util);
        transportUtil = new TransportUtil(this, propertyService);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return GeoDistance.class;
    }

    @Override
    public GeoDistance requestDistance(String from, String to, TransportMode mode) {
        String cachedKey = GeoDistanceFactory.getComposedId(from, to);
        // The lookup result is used directly on the next line, so this method relies on
        // getResource returning a GeoDistance for the composed id.
        GeoDistance distance = getResource(cachedKey);
        Transport transport = distance.getTransport(mode);
        // A fetch happens only when the cached transport for this mode is due for update and the
        // mode is supported. In that case the object returned is the one fetchDistance returns.
        if (GeoDistanceUtil.shouldUpdate(transport)  && transportUtil.getSupportedTransportationModes().contains(mode)) {
            distance = fetchDistance(from, to, mode);
        }
        return distance;
    }

    public GeoDistance fetchDistance(String from, String to, TransportMode mode) {
        checkOnlineStatus();
        String json = "";
        String reason;
        try {
            String urlFrom = URLEncoder.encode(from, "UTF-8");
            String urlTo = URLEncoder.encode(to, "UTF-8");
            String urlMode = URLEncoder.encode(mode.name(), "UTF-8");

            // The request path is host/resources/<typeId>/request/<from>/<to>/<mode>, with each
            // part URL-encoded and the mode given by its enum name.
            json = Client.getAuth(host + "/resources/" + util.getTypeId() + "/request/" + urlFrom + "/" + urlTo + "/" + urlMode);
            JSONObject r = new JSONObject(json);
            GeoDistance dr = util.getResourceFromJSON(r);
            // The fetched distance goes through cacheAndRaise before it is returned to the caller.
            cacheAndRaise(dr);
            return dr;
        } catch (ClientException e) {
            log.log(Level.SEVERE, "Could not fetch DayRoute", e);
            // Client errors append the response code after "::"; for example, message "Not Found"
            // with code 404 gives the reason "Not Found::404".
            reason = e.getMessage() + "::" + e.getResponseCode();
        } catch (JSONException | ParseException | UnsupportedEncodingException e) {
            log.log(Level.SEVERE, "Could not fetch DayRoute", e);
            reason = e.getMessage();
        }
        // This line is reached only after one of the catch blocks has run. Both blocks assign
        // reason, so it is always set here.
        throw new OnlineException("Distance request not available: " + reason);
    }

}
