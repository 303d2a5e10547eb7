/*
 * Holds a flat list of KML-derived MapPolygons and paints them on the map. On each paint, every
 * polygon's microdegree vertices are projected to screen pixels through the Mapper. Polygons
 * outside the clip are skipped, and the rest are filled with their own color. Names of polygons
 * that are big enough on screen are drawn in a second pass, so labels lie above every fill. The
 * caller's font and color are restored at the end.
 */
package dk.jalrolix.dispatch.map.layers;

import dk.jalrolix.dispatch.map.Mapper;
import dk.jalrolix.dispatch.map.MapperLayer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The PolygonMapLayer is responsible for loading KML-files and show them on the map
 */
public class PolygonMapLayer implements MapperLayer {
	private Mapper mapper;
	private Rectangle2D currentZoom;
	private List<MapPolygon> polygons = new LinkedList<MapPolygon>();

	public PolygonMapLayer(Mapper mapper) {
		this.mapper = mapper;
	}
	
	public void clearPolygons() {
		polygons.clear();
	}

	public void addKmlPolygons(InputStream in) {
		// A fresh KML2Location is used for each stream, so nothing carries over between calls. The
		// per-name grouping is flattened, and polygons are appended; call clearPolygons first to
		// replace them.
		for (List<MapPolygon> l : new KML2Location().getLocations(in).values()) {
			polygons.addAll(l);
		}
	}

	@Override
	public void paintComponent(Graphics graphics) {
		Graphics2D g2d = (Graphics2D) graphics;
		Map<MapPolygon, Point> polygonLabelCoordinates = new HashMap<MapPolygon, Point>();
		Font f = g2d.getFont();
		Color c = g2d.getColor();
		for (MapPolygon p : polygons) {
			Polygon polygon = p.getPolygon();
			Color color = p.getColor();
			int[] xpoints = new int[polygon.npoints];
			int[] ypoints = new int[polygon.npoints];
			for (int i = 0; i < polygon.npoints; i++) {
				// Dividing by 1e6 turns the stored microdegrees back into degrees before
				// projection.
				xpoints[i] = mapper.lonToDisplayX((double)polygon.xpoints[i]/1e6);
				ypoints[i] = mapper.latToDisplayY((double)polygon.ypoints[i]/1e6);
			}
			Polygon pol = new Polygon(xpoints, ypoints, polygon.npoints);
			// A polygon whose screen shape misses the clip rectangle is neither filled nor
			// labelled.
			if (!pol.intersects(g2d.getClipBounds())) {
				continue;
			}
			
			g2d.setColor(color);
			g2d.fillPolygon(pol);
			Rectangle2D bounds = pol.getBounds2D();
			// Only polygons whose screen bounding box covers more than 100 square pixels get a
			// label. For example, 12x9=108 is labelled, while 10x10=100 is not.
			if (bounds.getHeight() * bounds.getWidth() > 100) {
				String name = p.getName();
				// The label is centred horizontally by subtracting half its width, measured in the
				// current font. Its baseline sits at the vertical centre of the bounds.
				polygonLabelCoordinates.put(p, new Point(
						(int) (bounds.getCenterX() - g2d.getFontMetrics()
								.stringWidth(name) / 2), (int) (bounds
								.getCenterY())));
			}
		}
		g2d.setColor(Color.black);
		// Labels come from a HashMap, so their drawing order is unspecified.
		for (MapPolygon p : polygonLabelCoordinates.keySet()) {
			g2d.setFont(f.deriveFont(Font.BOLD, f.getSize()-3.5f));
			g2d.drawString(p.getName(), polygonLabelCoordinates.get(p).x, polygonLabelCoordinates.get(p).y);
		}
		
		if (currentZoom != null) {
			System.out.println(currentZoom.getHeight());
			System.out.println(currentZoom.getWidth());
		}
		g2d.setFont(f);
		g2d.setColor(c);
	}

	public void reCenter() {
		// Without a stored zoom rectangle, reCenter leaves the map view unchanged.
		if (currentZoom == null) {
			return;
		}
		mapper.show(currentZoom.getMinX(), currentZoom.getMinY(), currentZoom.getMaxX(), currentZoom.getMaxY());
	}
}
