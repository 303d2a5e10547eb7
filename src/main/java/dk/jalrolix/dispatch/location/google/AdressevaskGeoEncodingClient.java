/*
 * Geocodes a free-text address by a cleansing call to /vask/, whose status code decides the
 * outcome. A match is followed by a lookup of the returned address id at /adresser/{id}. The
 * lookup's access-point coordinates are transformed from EPSG:25832 to WGS-84 into a
 * GeoLocationImpl, which carries the service's status text as a warning when the code is below
 * WARNING_THRESHOLD. A code below MATCH_THRESHOLD, an absent result, or a missing or null address
 * id gives a warning-flagged UnknownGeoLocation with that same text. Both calls go through
 * request, which delegates to the injected WebRequester with the configured token.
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

import org.json.JSONException;
import org.json.JSONObject;

public class AdressevaskGeoEncodingClient extends GeoLocationEncodingClientImpl {

  public static final String ADRESSEVASK_TOKEN = "dk.jalrolix.plana.adressevask.token";
  public static final String ADRESSEVASK_URL = "dk.jalrolix.plana.adressevask.url";

  private static final String DEFAULT_TOKEN = "YOUR_ADRESSEVASK_TOKEN";
  private static final String DEFAULT_BASE_URL = "https://adressevaelger.dk";
  /**
   * Status codes are split by these: 0 or below is no match, 1 to 899 is a match with a warning,
   * and 900 and up is a match without one.
   */
  private static final int MATCH_THRESHOLD = 1;
  private static final int WARNING_THRESHOLD = 900;

  private static final String EPSG_25832 = "crs://EPSG:25832";

  private final Logger log = Logger.getLogger(this.getClass().getName());
  private final String baseUrl;
  private final String token;

  private final WebRequester requester;

  /**
   * Built once and reused; the input is (x, y) in EPSG:25832, and the output is read as latitude
   * at index 0 and longitude at index 1.
   */
  private final GeoToolsEPSGTransformation toWGS84 = new GeoToolsEPSGTransformation(EPSG_25832, "crs://WGS-84");

  public AdressevaskGeoEncodingClient(PropertyService propertyService) {
    this(propertyService, WebRequester.DIRECT);
  }

  public AdressevaskGeoEncodingClient(PropertyService propertyService, WebRequester requester) {
    super(propertyService);
    this.baseUrl = propertyService.getEnvironmentPropertyUtils().getString(ADRESSEVASK_URL, DEFAULT_BASE_URL);
    this.token = propertyService.getEnvironmentPropertyUtils().getStringSecret(ADRESSEVASK_TOKEN, DEFAULT_TOKEN);
    this.requester = requester;
  }

  @Override
  protected GeoLocation handleRequest(String id, String address) throws URISyntaxException, IOException, JSONException {
    List<WebClientUtil.ParamPair> param = new ArrayList<>();
    param.add(new WebClientUtil.ParamPair("token", this.token));
    // The same trailing ", Danmark" stripping as the search-based client, sent here as parameter
    // "adresse".
    param.add(new WebClientUtil.ParamPair("adresse", address.replaceAll(",\\s*Danmark\\s*$", "")));

    JSONObject response = this.request(this.baseUrl + "/vask/", param);
    // getJSONObject and getInt make "vaskestatus" and its "kode" mandatory; a response without
    // them throws JSONException instead of yielding an unknown location.
    JSONObject vaskestatus = response.getJSONObject("vaskestatus");
    int kode = vaskestatus.getInt("kode");
    String tekst = vaskestatus.optString("tekst");
    JSONObject vaskeresultat = response.optJSONObject("vaskeresultat");
    // Built up front because both branches may use it, e.g. kode 850 gives "<tekst> (Adressevask
    // kode 850)".
    String warningMessage = tekst + " (Adressevask kode " + kode + ")";

    // isNull is true for both an absent key and an explicit JSON null, so either case sends the
    // request to the unknown branch.
    if (kode >= MATCH_THRESHOLD && vaskeresultat != null && !vaskeresultat.isNull("adresse_id_lokalid")) {
      String addressId = vaskeresultat.getString("adresse_id_lokalid");
      this.log.info("Adressevask, geoLocationId=" + id + ", kode=" + kode + ", adresseId=" + addressId);

      JSONObject addressResponse = this.request(this.baseUrl + "/adresser/" + addressId, List.of(new WebClientUtil.ParamPair("token", this.token)));
      // With kode 850 the result carries the warning and its message; with kode 950 both
      // properties are put as null.
      boolean warning = kode < WARNING_THRESHOLD;
      return this.parseAddressLookup(addressResponse, id, addressId, address, warning, warning ? warningMessage : null);
    }

    // Every unknown result is flagged with a warning that holds the service's text and code.
    this.log.warning("Adressevask, geoLocationId=" + id + ", kode=" + kode + ", tekst=" + tekst);
    Map<String, String> properties = new HashMap<String, String>();
    properties.put(GeoLocation.PROPERTY_ID_ENCODING_WARNING, Boolean.TRUE.toString());
    properties.put(GeoLocation.PROPERTY_ID_ENCODING_WARNING_MESSAGE, warningMessage);
    return new UnknownGeoLocation(id, address, properties, Version.getNullVersion());
  }

  protected JSONObject request(final String url, final List<WebClientUtil.ParamPair> param) throws MalformedURLException, URISyntaxException, IOException, JSONException {
    return this.requester.request(url, param);
  }

  /**
   * Unlike the search-based client, "husnummer" is required under the address object, because only
   * /adresser is queried here.
   */
  private GeoLocation parseAddressLookup(JSONObject r, String id, String addressId, String address, boolean warning, String warningMessage) throws JSONException {
    JSONObject adresse = this.findAddressObject(r);
    JSONObject husnummer = adresse.getJSONObject("husnummer");
    JSONObject koordinater = husnummer.getJSONObject("adgangspunkt").getJSONObject("koordinater");
    double easting = koordinater.getDouble("x");
    double northing = koordinater.getDouble("y");
    double[] latLon = this.toWGS84.translate(new double[] { easting, northing });
    double lat = latLon[0];
    double lng = latLon[1];
    // The last fallback is the input address rather than a search title, since this flow has no
    // title.
    String adr = adresse.optString("adressebetegnelse", husnummer.optString("adgangsadressebetegnelse", address));
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("dawaId", addressId);
    properties.put(GeoLocation.PROPERTY_ID_ENCODING_WARNING, warning ? Boolean.TRUE.toString() : null);
    properties.put(GeoLocation.PROPERTY_ID_ENCODING_WARNING_MESSAGE, warning ? warningMessage : null);
    return new GeoLocationImpl(id, address, adr, new WGS84Position(lat, lng, 0), properties, Version.getNullVersion());
  }

  /**
   * Unwraps an "adresse" member when present; otherwise the body itself is treated as the address.
   */
  private JSONObject findAddressObject(JSONObject r) throws JSONException {
    if (r.has("adresse"))
      return r.getJSONObject("adresse");
    return r;
  }

}
