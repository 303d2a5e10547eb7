/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.geojson.feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.geotools.api.feature.Feature;
import org.geotools.api.feature.GeometryAttribute;
import org.geotools.api.feature.Property;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.geojson.GeoJsonReader;

/** Reads GeoJSON feature collections; geometries are parsed by JTS. */
public class FeatureJSON {

    /**
     * Reads a FeatureCollection from GeoJSON text (a String), a Reader or an InputStream.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public FeatureCollection readFeatureCollection(Object input) throws IOException {
        String text;
        if (input instanceof String s) {
            text = s;
        } else if (input instanceof Reader r) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = r.read(buf)) > 0;) {
                sb.append(buf, 0, n);
            }
            text = sb.toString();
        } else if (input instanceof InputStream in) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } else {
            throw new IllegalArgumentException("Unable to turn " + input + " into a reader");
        }
        List<Feature> features = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(text).getJSONArray("features");
            GeoJsonReader geometryReader = new GeoJsonReader();
            for (int i = 0; i < array.length(); i++) {
                JSONObject f = array.getJSONObject(i);
                JSONObject g = f.optJSONObject("geometry");
                Geometry geometry = g == null ? null : geometryReader.read(g.toString());
                features.add(new JSONFeature(f.optJSONObject("properties"), geometry));
            }
        } catch (JSONException | ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
        // The collection answers only features(), over the list filled above, whereas GeoTools
        // returns a full collection that also gives its size, bounds and schema.
        return () -> new FeatureIterator<Feature>() {
            private final Iterator<Feature> it = features.iterator();

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Feature next() {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }

    private static class JSONFeature implements Feature {
        private final JSONObject properties;
        private final Geometry geometry;

        JSONFeature(JSONObject properties, Geometry geometry) {
            this.properties = properties;
            this.geometry = geometry;
        }

        @Override
        public Property getProperty(String name) {
            if (properties == null || !properties.has(name)) {
                return null;
            }
            Object value = properties.get(name);
            return () -> value == JSONObject.NULL ? null : value;
        }

        @Override
        public GeometryAttribute getDefaultGeometryProperty() {
            return () -> geometry;
        }
    }
}
