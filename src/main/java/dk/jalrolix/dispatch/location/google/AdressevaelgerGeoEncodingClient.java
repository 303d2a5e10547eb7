/*
 * Geocodes a free-text address with two HTTP calls. First, a search at /adresser/soeg whose hits
 * are filtered to the types "adresse" and "husnummer". Then a lookup of the first remaining hit at
 * /adresser/{id} or /husnumre/{id}. The lookup's access-point coordinates are transformed from
 * EPSG:25832 to WGS-84 and returned as a GeoLocationImpl, flagged with an encoding warning when
 * more than one candidate survived the filter. When no candidate remains, a warning-flagged
 * UnknownGeoLocation is returned instead. Both calls go through the overridable request method,
 * which delegates to the WebRequester given at construction, each with the configured token as a
 * parameter.
 */
package dk.jalrolix.dispatch.location.google;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.location.impl.GeoLocationEncodingClientImpl;
import dk.jalrolix.dispatch.location.impl.GeoLocationImpl;
import dk.jalrolix.dispatch.location.impl.WebClientUtil;
import dk.jalrolix.dispatch.location.impl.WebRequester;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;
import dk.jalrolix.track.position.transformation.impl.GeoToolsEPSGTransformation;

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

public class AdressevaelgerGeoEncodingClient extends GeoLocationEncodingClientImpl {

  /**
   * Property keys read once in the constructor, with the defaults below passed as fallback values;
   * the token is read through getStringSecret.
   */
  public static final String ADRESSEVAELGER_TOKEN = "dk.jalrolix.plana.adressevaelger.token";
  public static final String ADRESSEVAELGER_URL = "dk.jalrolix.plana.adressevaelger.url";

  private static final String DEFAULT_TOKEN = "YOUR_ADRESSEVAELGER_TOKEN";
  private static final String DEFAULT_BASE_URL = "https://adressevaelger.dk";

  private static final String TYPE_ADRESSE = "adresse";
  private static final String TYPE_HUSNUMMER = "husnummer";

  private static final String EPSG_25832 = "crs://EPSG:25832";

  private final Logger log = Logger.getLogger(this.getClass().getName());
  private final String baseUrl;
  private final String token;

  private final WebRequester requester;

  /**
   * Built once and reused by every lookup; it takes an (x, y) pair in EPSG:25832, and
   * parseAddressLookup reads index 0 of the result as latitude and index 1 as longitude.
   */
  private final GeoToolsEPSGTransformation toWGS84 = new GeoToolsEPSGTransformation(EPSG_25832, "crs://WGS-84");

  public AdressevaelgerGeoEncodingClient(PropertyService propertyService) {
    this(propertyService, WebRequester.DIRECT);
  }

  /**
   * Lets callers supply the WebRequester; the one-argument constructor passes WebRequester.DIRECT.
   */
  public AdressevaelgerGeoEncodingClient(PropertyService propertyService, WebRequester requester) {
    super(propertyService);
    this.baseUrl = propertyService.getEnvironmentPropertyUtils().getString(ADRESSEVAELGER_URL, DEFAULT_BASE_URL);
    this.token = propertyService.getEnvironmentPropertyUtils().getStringSecret(ADRESSEVAELGER_TOKEN, DEFAULT_TOKEN);
    this.requester = requester;
  }

  /**
   * Returns either a located result or an UnknownGeoLocation; exceptions from either HTTP call, or
   * from missing keys in the chosen hit or lookup body, propagate to the caller.
   */
  @Override
  protected GeoLocation handleRequest(String id, String address) throws URISyntaxException, IOException, JSONException {
    List<WebClientUtil.ParamPair> param = new ArrayList<>();
    param.add(new WebClientUtil.ParamPair("token", this.token));
    // A trailing ", Danmark" with any spacing is stripped only at the end of the string, e.g.
    // "Torvet 1, 1000 By, Danmark" is sent as "Torvet 1, 1000 By".
    param.add(new WebClientUtil.ParamPair("tekst", address.replaceAll(",\\s*Danmark\\s*$", "")));

    JSONObject response = this.request(this.baseUrl + "/adresser/soeg", param);

    // optJSONArray yields null when "fund" is absent or not an array, so that case ends with zero
    // candidates rather than an exception.
    JSONArray fund = response.optJSONArray("fund");
    List<JSONObject> candidates = new ArrayList<>();

    if (fund != null) {
      for (int i = 0; i < fund.length(); i++) {
        JSONObject f = fund.getJSONObject(i);
        String type = f.optString("type");
        // Hits of any other type are dropped, because only these two types have a lookup endpoint
        // below.
        if (TYPE_ADRESSE.equals(type) || TYPE_HUSNUMMER.equals(type)) {
          candidates.add(f);
        }
      }
    }

    JSONObject chosen = this.chooseCandidate(candidates);

    if (chosen != null) {
      String type = chosen.getString("type");
      String addressId = chosen.getString("id");
      // The search title falls back to the input address; it feeds the warning text and is the
      // last fallback for the formatted address.
      String titel = chosen.optString("titel", address);
      log.info("Adressevælger søgning, geoLocationId=" + id + ", type=" + type + ", id=" + addressId + ", kandidater=" + candidates.size());

      // Any type other than "adresse" must be "husnummer" here, since the filter admits only those
      // two.
      String lookupUrl = TYPE_ADRESSE.equals(type) ? this.baseUrl + "/adresser/" + addressId : this.baseUrl + "/husnumre/" + addressId;

      JSONObject addressResponse = this.request(lookupUrl, List.of(new WebClientUtil.ParamPair("token", this.token)));

      // The warning reports ambiguity only: with 3 candidates the message reads "Flere mulige
      // adresser (3 kandidater); valgte: <titel>", while with 1 candidate no warning is set.
      boolean warning = candidates.size() > 1;
      String warningMessage = warning ? "Flere mulige adresser (" + candidates.size() + " kandidater); valgte: " + titel : null;

      return this.parseAddressLookup(addressResponse, id, addressId, address, titel, warning, warningMessage);
    }

    // Reached when the search had no hit of either type; the logged count is the raw hit count,
    // including hits of other types.
    this.log.warning("Adressevælger søgning, geoLocationId=" + id + ", ingen entydig adresse (fund=" + (fund == null ? 0 : fund.length()) + ")");
    Map<String, String> properties = new HashMap<String, String>();
    properties.put(GeoLocation.PROPERTY_ID_ENCODING_WARNING, Boolean.TRUE.toString());
    properties.put(GeoLocation.PROPERTY_ID_ENCODING_WARNING_MESSAGE, "Ingen entydig adresse fundet i Adressevælger søgning");
    return new UnknownGeoLocation(id, address, properties, Version.getNullVersion());
  }

  /**
   * Picks the first hit in the order the service returned it; null for an empty list sends
   * handleRequest to the UnknownGeoLocation branch.
   */
  private JSONObject chooseCandidate(List<JSONObject> candidates) throws JSONException {
    return candidates.isEmpty() ? null : candidates.get(0);
  }

  /**
   * Single seam for both HTTP calls, so a subclass can replace the transport without a
   * WebRequester.
   */
  protected JSONObject request(final String url, final List<WebClientUtil.ParamPair> param) throws MalformedURLException, URISyntaxException, IOException, JSONException {
    return this.requester.request(url, param);
  }

  private GeoLocation parseAddressLookup(JSONObject r, String id, String addressId, String address, String titel, boolean warning, String warningMessage) throws JSONException {
    // Accepts a body either wrapped in "adresse" or not, then either a nested "husnummer" or the
    // same object, so one parser covers both /adresser and /husnumre responses.
    JSONObject adresse = r.has("adresse") ? r.getJSONObject("adresse") : r;
    JSONObject husnummer = adresse.has("husnummer") ? adresse.getJSONObject("husnummer") : adresse;
    // The access point's coordinates are mandatory; a missing key throws JSONException out of
    // handleRequest.
    JSONObject koordinater= husnummer.getJSONObject("adgangspunkt").getJSONObject("koordinater");
    double easting = koordinater.getDouble("x");
    double northing = koordinater.getDouble("y");
    double[] latLon=this.toWGS84.translate(new double[] {easting,northing});
    double lat = latLon[0];
    double lng = latLon[1];
    // The formatted address prefers "adressebetegnelse", then "adgangsadressebetegnelse" at the
    // house-number level, then the search title.
    String adr = adresse.optString("adressebetegnelse", husnummer.optString("adgangsadressebetegnelse", titel));
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("dawaId", addressId);
    // Without a warning, both keys are still put, mapped to null.
    properties.put(GeoLocation.PROPERTY_ID_ENCODING_WARNING, warning ? Boolean.TRUE.toString() : null);
    properties.put(GeoLocation.PROPERTY_ID_ENCODING_WARNING_MESSAGE, warning ? warningMessage : null);
    return new GeoLocationImpl(id, address, adr, new WGS84Position(lat, lng, 0), properties, Version.getNullVersion());
  }

}
