/*
 * Geocodes an address through the Google Geocoding web service and manages the API key shared with
 * other clients. The key comes from an environment property. When that is absent, it comes from a
 * watched server configuration property, and encrypted values are decrypted first. Each key change
 * is pushed to the consumers registered with addAPIKeyMonitor, which GoogleDirectionsClient uses
 * to reuse the key. handleRequest maps the service status to a parsed GeoLocationImpl, an
 * UnknownGeoLocation or an IOException.
 */
package dk.jalrolix.dispatch.location.google;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.location.impl.GeoLocationEncodingClientImpl;
import dk.jalrolix.dispatch.location.impl.GeoLocationImpl;
import dk.jalrolix.dispatch.location.impl.WebClientUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.util.Decryptor;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeoEncodingClient
		extends GeoLocationEncodingClientImpl
{
	private static final String GOOGLEAPIKEY = "dk.jalrolix.googleapikey";
	private static final String GOOGLEAPIKEY_GEOENCODING = "dk.jalrolix.plana.googleapikey.geoencoding";

	private final Logger log = Logger.getLogger(getClass().getName());

	private String url = "https://maps.googleapis.com/maps/api/geocode/json";

	private String googleApiKey;

	/**
	 * Consumers that are told about the key; addAPIKeyMonitor fills the list and the configuration
	 * callback notifies it.
	 */
	private List<Consumer<String>> listeners = new LinkedList<>();


	public GoogleGeoEncodingClient(PropertyService propertyService)
	{
		super(propertyService);

		googleApiKey = propertyService.getEnvironmentPropertyUtils().getString(GOOGLEAPIKEY, null);

		initialize(propertyService);
	}


	private void initialize(PropertyService propertyService)
	{
		// An environment key takes precedence; in that case the configuration property is not
		// watched at all, so the key never changes.
		if (googleApiKey == null)
		{
			PropertySetValueMonitor.getStringValueMonitor(propertyService,
					"serverconfiguration",
					GOOGLEAPIKEY_GEOENCODING, null).setAndFireCallback(key ->
			{
				if (Decryptor.isEncrypted(key))
				{
					try
					{
						// The environment property name is passed to decrypt together with the
						// value. If decryption fails, the error is logged and the previous key
						// stays in place, yet listeners are still notified.
						googleApiKey = Decryptor.decrypt(key, GOOGLEAPIKEY);
					}
					catch (Exception e)
					{
						log.log(Level.SEVERE, "Failed to decrypt key", e);
					}
				}
				else
				{
					googleApiKey = key;
				}
				listeners.forEach(c -> c.accept(googleApiKey));
			});
		}
	}


	public void addAPIKeyMonitor(Consumer<String> callback)
	{
		listeners.add(callback);
		// The callback receives the current key at once, which is null while no key is set.
		callback.accept(googleApiKey);
	}


	@Override
	protected GeoLocation handleRequest(String id, String address)
			throws URISyntaxException, IOException, JSONException
	{
		// google geoencoding api
		List<WebClientUtil.ParamPair> param = new ArrayList<>();
		param.add(new WebClientUtil.ParamPair("address", address));
		param.add(new WebClientUtil.ParamPair("region", "dk"));
		param.add(new WebClientUtil.ParamPair("language", "da"));
		param.add(new WebClientUtil.ParamPair("sensor", "false"));
		// Without a key, the request is sent without the key parameter.
		if (googleApiKey != null)
		{
			param.add(new WebClientUtil.ParamPair("key", googleApiKey));
		}
		JSONObject r = WebClientUtil.request(url, param);
		String status = r.getString("status");
		// ZERO_RESULTS counts as a normal miss and gives an unknown location; any other status
		// besides OK becomes an IOException carrying the status text.
		if (status.equals("OK"))
		{
			log.info("Google geoencode lookup: " + status + ": " + id);
			return parseGoogleJSON(r, id, address);
		}
		else if (status.equals("ZERO_RESULTS"))
		{
			log.info("Google geoencode lookup: " + status + ": " + id);
			return new UnknownGeoLocation(id, address, Version.getNullVersion());
		}
		else
		{
			log.warning("Google geoencode lookup: " + status);
			throw new IOException(status);
		}
	}


	private GeoLocation parseGoogleJSON(JSONObject responce, String id, String address)
			throws JSONException
	{
		// Only the first result is used; its formatted_address is passed on together with the
		// caller's address, the coordinates and a null version.
		JSONObject r = responce
				.getJSONArray("results")
				.getJSONObject(0);

		double lat = r.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
		double lng = r.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
		double alt = r.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
		String adr = r.getString("formatted_address");
		GeoLocation gl = new GeoLocationImpl(id, address, adr, new WGS84Position(lat, lng, alt), Version.getNullVersion());

		return gl;
	}
}
