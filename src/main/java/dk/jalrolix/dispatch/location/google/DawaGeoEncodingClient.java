/*
 * Geocodes a free-text Danish address through the public DAWA services in two requests. The first
 * is a datavask call that cleanses and categorises the address, and the second looks up the
 * matched address's href to get coordinates. handleRequest drives this flow and returns either a
 * parsed GeoLocationImpl or an UnknownGeoLocation. Both HTTP calls go through the overridable
 * request method. parseDawaJSON turns the second response into coordinates, a formatted address
 * and a property map.
 */
package dk.jalrolix.dispatch.location.google;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.location.impl.GeoLocationEncodingClientImpl;
import dk.jalrolix.dispatch.location.impl.GeoLocationImpl;
import dk.jalrolix.dispatch.location.impl.WebClientUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dawa location encoding client. The address is first cleansed with "Datavask af adresser",
 * then the found address is looked up.
 */
public class DawaGeoEncodingClient extends GeoLocationEncodingClientImpl
{
	private final Logger log = Logger.getLogger(getClass().getName());
	
	private String url = "https://api.dataforsyningen.dk/datavask/adresser"; 
	
	public DawaGeoEncodingClient(PropertyService propertyService)
	{
		super(propertyService);
	}
	
	/**
	 * Accepts the datavask categories A, B and C; category C marks the result
	 * with an encoding warning. Anything else gives an unknown location.
	 */
	@Override
	protected GeoLocation handleRequest(String id, String address)
			throws URISyntaxException, IOException, JSONException
	{
		List<WebClientUtil.ParamPair> param = new ArrayList<>();
		// Strips a trailing ", Danmark" suffix, with any surrounding spaces, before cleansing, so
		// "Storegade 1, 1000 By, Danmark" is sent as "Storegade 1, 1000 By"; the match is
		// case-sensitive.
		param.add(new WebClientUtil.ParamPair("betegnelse", address.replaceAll(",\\s*Danmark\\s*$", "")));
		
		JSONObject r = request(url, param);
		String status = r.getString("kategori");
		JSONArray results = r.getJSONArray("resultater");
		// Only the first result is used. A result without an href falls through to the warning and
		// an unknown location, the same as any other category or an empty result list.
		if ((status.equals("A") || status.equals("B") || status.equals("C")) && results.length() > 0)
		{
			JSONObject result = results.getJSONObject(0).getJSONObject("aktueladresse");
			String dawaId = result.getString("id");
			log.info("DAWA datavask, geoLocationId=" + id + ", status=" + status + ", DawaId=" + dawaId);
			
			// dawa geolookup
			if (result.has("href"))
			{
				String addressURL = result.getString("href");
				// The href is requested as it is, with no extra parameters, and its response
				// carries the access point coordinates.
				JSONObject rAdr = request(addressURL, List.of());
				log.info("DAWA adresselookup, geoLocationId=" + id + ", status=" + rAdr.get("status") 
						+ ", DawaId="+ rAdr.getString("id"));
				
				return parseDawaJSON(rAdr, id, dawaId, address, status.equals("C"));
			}
		}
		
		log.warning("DAWA datavask, geoLocationId=" + id + ", status=" + status);
		return new UnknownGeoLocation(id, address, Version.getNullVersion());
	}

	
	/**
	 * Performs the web request; may be overridden.
	 */
	protected JSONObject request(String url, List<WebClientUtil.ParamPair> param) throws MalformedURLException, URISyntaxException, IOException, JSONException
	{
		// Both the datavask call and the href lookup go through this method, so a subclass can
		// replace the transport for both.
		return WebClientUtil.request(url, param);
	}


	private GeoLocation parseDawaJSON(JSONObject r, String id, String dawaId, String address, boolean warning)
			throws JSONException
	{
		// The access point's koordinater array holds longitude first and latitude second, the
		// reverse of the WGS84Position argument order.
		JSONObject koordinater = r.getJSONObject("adgangsadresse").getJSONObject("adgangspunkt");
		double lng = koordinater.getJSONArray("koordinater").getDouble(0);
		double lat = koordinater.getJSONArray("koordinater").getDouble(1);
		// A null height becomes altitude 0.0.
		double alt = koordinater.isNull("højde") ? 0.0 : koordinater.getDouble("højde");
		String adr = r.getString("adressebetegnelse");

		Map<String, String> properties = new HashMap<String, String>();
		properties.put("dawaId", dawaId);
		// For categories A and B the key is still put, with a null value.
		properties.put("encodingWarning", (warning) ? Boolean.TRUE.toString() : null);
		GeoLocation gl = new GeoLocationImpl(id, address, adr, new WGS84Position(lat, lng, alt), properties, Version.getNullVersion());
		
		return gl;
	}
}
