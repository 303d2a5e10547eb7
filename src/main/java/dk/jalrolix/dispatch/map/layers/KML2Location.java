/*
 * Reads a KML document from a stream as UTF-8 text and turns each Placemark polygon into a
 * MapPolygon, grouped by placemark name. The text is unmarshalled into the KML object model, and
 * then the top-level Document is walked twice. The first pass, parseStyles, fills colorMap from
 * style ids. The second pass, parseFeature, builds the polygons and looks up their colors by style
 * URL, so styles must be parsed first. Both maps are instance fields, so repeated getLocations
 * calls on one instance add to the same result.
 */
package dk.jalrolix.dispatch.map.layers;

import de.micromata.opengis.kml.v_2_2_0.Boundary;
import de.micromata.opengis.kml.v_2_2_0.Coordinate;
import de.micromata.opengis.kml.v_2_2_0.Document;
import de.micromata.opengis.kml.v_2_2_0.Feature;
import de.micromata.opengis.kml.v_2_2_0.Geometry;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.LinearRing;
import de.micromata.opengis.kml.v_2_2_0.Placemark;
import de.micromata.opengis.kml.v_2_2_0.Style;
import de.micromata.opengis.kml.v_2_2_0.StyleSelector;

import java.awt.Color;
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * KML2Location converts KML files to a location. Like which places are covered
 * by a county and so on
 */
public class KML2Location {
	/**
	 * Maps a style id, without the leading '#', to the polygon fill color parsed from that style.
	 */
	Map<String, Color> colorMap = new TreeMap<String, Color>();
	/**
	 * Maps a placemark name to every polygon found under that name; a TreeMap keeps the names
	 * sorted.
	 */
	Map<String, List<MapPolygon>> locations = new TreeMap<String, List<MapPolygon>>();
	
	public Map<String, List<MapPolygon>> getLocations(InputStream in) {
		try {
			InputStreamReader is = new InputStreamReader(in, "UTF-8");
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(is);
			String read = br.readLine();
						
			while(read != null) {
				sb.append(read).append('\n');
				read = br.readLine();
			}
						
			String s = sb.toString();

			// Maps the older Google Earth namespace onto the OGC KML 2.2 namespace that the
			// v_2_2_0 binding classes use. Only the first occurrence is changed.
			s=s.replaceFirst("http://earth.google.com/kml/2.2", "http://www.opengis.net/kml/2.2");
			
			Kml kml = Kml.unmarshal(s);
			Feature feature = kml.getFeature();
			parseStyles(feature);
			parseFeature(feature);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When an IOException is caught, whatever was collected so far is returned, possibly an
		// empty map.
		return locations;
	}

	private void parseStyles(Feature feature) {
		if (feature != null) {
			if (feature instanceof Document) {
				Document document = (Document)feature;
				List<StyleSelector> styleSelector = document.getStyleSelector();
				for (StyleSelector tmp : styleSelector) {
					if (tmp instanceof Style) {
						Style style = (Style)tmp;
						if (style.getPolyStyle() != null) {
							// KML colors are written as aabbggrr
							String colorcode = style.getPolyStyle().getColor();
							// The pairs are taken from the right. For example, "7f00ff00" gives
							// R=0x00, G=0xff and B=0x00; the leading alpha pair is dropped.
							int R = Integer.parseInt(colorcode.substring(6), 16);
							int G = Integer.parseInt(colorcode.substring(4, 6), 16);
							int B = Integer.parseInt(colorcode.substring(2, 4), 16);
							colorMap.put(style.getId(), new Color(R,G,B));
						} else {
							// A style without a PolyStyle still gets an entry, so placemarks that
							// use it are painted black.
							colorMap.put(style.getId(), Color.BLACK);
						}
					}
				}
			}
		}
	}

	private void parseFeature(Feature feature) {
		if (feature != null) {
			if (feature instanceof Document) {
				Document document = (Document)feature;
				List<Feature> features = document.getFeature();
				for (Feature f : features) {
					if (f instanceof Placemark) {
						Placemark placemark = (Placemark)f;
						String name = placemark.getName();
						Geometry geometry = placemark.getGeometry();
						String styleURL = placemark.getStyleUrl();
						
						Polygon polygon = parseGeometry(geometry);
						if (polygon != null) {
							// Placemarks that share a name are collected into one list instead of
							// replacing each other.
							List<MapPolygon> list = locations.get(name);
							if (list == null) {
								list = new LinkedList<MapPolygon>();
								locations.put(name,list);
							}
							// A style URL such as "#area" is stripped to "area" for the colorMap
							// lookup. An unknown id, or no style URL at all, leaves the color
							// null.
							list.add(new MapPolygon(polygon, styleURL == null ? null : colorMap.get(styleURL.substring(1)), name));
						}
					}
				}
			}
		}
	}

	private Polygon parseGeometry(Geometry geometry) {
		if (geometry != null) {
			// Only Polygon geometries are used, and only their outer ring; inner boundaries
			// (holes) and other geometry types yield null, so the placemark is skipped.
			if (geometry instanceof de.micromata.opengis.kml.v_2_2_0.Polygon) {
				de.micromata.opengis.kml.v_2_2_0.Polygon polygon = (de.micromata.opengis.kml.v_2_2_0.Polygon)geometry;
				Boundary outerBoundaryIs = polygon.getOuterBoundaryIs();
				if (outerBoundaryIs != null) {
					LinearRing linearRing = outerBoundaryIs.getLinearRing();
					if (linearRing != null) {
						List<Coordinate> coordinates = linearRing.getCoordinates();
						if (coordinates != null) {
							return parseCoordinates(coordinates);
						}
					}
				}
			}
		}
		return null;
	}

	private Polygon parseCoordinates(List<Coordinate> coordinates) {
		Polygon p = new Polygon();
		for (Coordinate coordinate : coordinates) {
			// Degrees are stored as integer microdegrees for java.awt.Polygon. For example,
			// longitude 10.2039218 becomes 10203921 because the cast truncates; PolygonMapLayer
			// divides by 1e6 to undo this.
			int x = (int)(coordinate.getLongitude()*1e6);
			int y = (int)(coordinate.getLatitude()*1e6);
			p.addPoint(x,y);
		}
		return p;
	}
}
