/*
 * Converts a location, which wraps a single geo location, to and from JSON by nesting
 * GeoLocationJSONUtil output under "geoLocation".
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationJSONUtil extends ResourceJSONUtil<Location> {

    private final GeoLocationJSONUtil util;

    public LocationJSONUtil() {
        super("location");
        this.util = new GeoLocationJSONUtil();
    }

    @Override
    protected Location getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) throws JSONException, ParseException {
        // The nested geo location is optional on read; without the key the Location gets a null
        // geo location.
        GeoLocation geoLocation = r.has("geoLocation") ? util.getResourceFromJSON(r.getJSONObject("geoLocation")) : null;
        return new Location(id, geoLocation, properties, v);
    }

    @Override
    protected JSONObject getResourceAsJSON(Location r, Version version) throws JSONException {
        JSONObject json = new JSONObject();
        // The nested object uses the same format that getResourceFromJSON expects on read.
        json.put("geoLocation", util.getResourceAsJSON(r.getGeoLocation()));
        return json;
    }
}
