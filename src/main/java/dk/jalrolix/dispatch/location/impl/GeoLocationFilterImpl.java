/*
 * Assigns named areas to geo locations. Area polygons are downloaded once as GeoJSON from the WFS
 * URL when the filter is built and are kept by feature name; a location's position is then tested
 * against each polygon, and the answer is cached per location id. Subclasses decide through
 * isEnabled whether lookups happen at all.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationFilter;
import dk.jalrolix.track.position.WGS84Position;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.geotools.api.feature.Feature;
import org.geotools.api.feature.GeometryAttribute;
import org.geotools.api.feature.Property;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geojson.feature.FeatureJSON;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

public abstract class GeoLocationFilterImpl implements GeoLocationFilter {

	/**
	 * Stays the empty map when the URL or feature name is null or the download fails, so every
	 * lookup then yields an empty area name.
	 */
	private Map<String, Geometry> areas = Collections.emptyMap();
    private Map<String, String> knownLocations = new HashMap<>();
    private String featureName, wfsURL;

    public GeoLocationFilterImpl(String wfsURL, String featureName) {
    	this.wfsURL = wfsURL;
    	this.featureName = featureName;
        if (wfsURL != null && featureName != null) {
			try {
				areas = fetchAreas(this.wfsURL);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    @Override
    public Set<String> getAreas() {
        return areas.keySet();
    }

    /**
     * Returns null when the filter is disabled or the location is neither cached nor positioned;
     * otherwise the result, including an empty string for no match, is cached by id and not
     * recomputed.
     */
    private String getAreaCached(GeoLocation gl) {
        String area = null;
        if (isEnabled()) {
            if (knownLocations.containsKey(gl.getId()))
                area = knownLocations.get(gl.getId());
            else if (gl.getPosition() != null) {
                area = getArea(gl.getPosition());
                knownLocations.put(gl.getId(), area);
            }
        }
        return area;
    }

    private String getArea(WGS84Position p) {
        GeometryFactory geometryFactory = new GeometryFactory();
        // JTS coordinates take x before y, so longitude goes first.
        Coordinate c = new Coordinate(p.getLongitude(), p.getLatitude());
        Point pp = geometryFactory.createPoint(c);
        // When areas overlap, any one of the matching names may be returned.
        return areas.entrySet().stream().filter(e -> e.getValue().contains(pp)).map(e -> e.getKey()).findAny().orElse("");
    }

    private Map<String, Geometry> fetchAreas(String url) throws IOException, ClientException {
        String content = Client.get(url);
        return parseAreas(content);
    }

	private Map<String, Geometry> parseAreas(String content) throws IOException, ClientException {
		FeatureCollection<SimpleFeatureType, Feature> fc = new FeatureJSON().readFeatureCollection(content);
		Map<String, Geometry> map = new TreeMap<>();
		FeatureIterator<Feature> iterator = fc.features();
		try {
			while (iterator.hasNext()) {
				Feature feature = iterator.next();
				Property name = feature.getProperty(featureName);
				GeometryAttribute geom = feature.getDefaultGeometryProperty();
				// Features lacking the named property, or whose default geometry is not a JTS
				// Geometry, are skipped; a repeated name replaces the earlier geometry.
				if (name != null && geom.getValue() instanceof Geometry) {
					Geometry p = (Geometry) geom.getValue();
					map.put(name.getValue().toString(), p);
				}
			}
		} finally {
			// Closing in finally releases the iterator even when reading a feature fails.
			iterator.close();
		}
		return map;
	}

    @Override
    public Set<String> getAreas(GeoLocatedResource r) {
    	LocalDate today = LocalDate.now();
    	// Only periods still running count: an open end, or an end today or later, keeps the
    	// period's reason, which is then matched as a location id. A period that ended yesterday
    	// is dropped.
    	Set<String> geoLocations = r.getGeoLocationPeriods().stream().filter(p -> p.getTo() == null || !p.getTo().isBefore(today)).map(p -> p.getReason()).collect(Collectors.toSet());
        // The resource's main location is checked as well; null results from disabled or
        // unpositioned lookups are dropped, but empty area names stay in the set.
        return r.getGeoLocations().stream().filter(gl -> geoLocations.contains(gl.getId())  || gl.getId().equals(r.getGeoLocation().getId()))
                .map(this::getAreaCached).filter(Objects::nonNull).collect(Collectors.toSet());
    }

}
