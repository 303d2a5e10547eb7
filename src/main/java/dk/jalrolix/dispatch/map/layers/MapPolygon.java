package dk.jalrolix.dispatch.map.layers;

import java.awt.Color;
import java.awt.Polygon;

/**
 * A MapPolygon is a simple polygon that can be painted on the map 
 */
public class MapPolygon {
	/**
	 * Points are longitude (x) and latitude (y) in millionths of a degree. Color may be null.
	 */
	private Polygon polygon;
	private Color color;
	private String name;

	public MapPolygon(Polygon polygon, Color color, String name) {
		this.polygon = polygon;
		this.color = color;
		this.name = name;
	}

	public Polygon getPolygon() {
		return polygon;
	}
	
	public Color getColor() {
		return color;
	}

	public String getName() {
		return name;
	}
}
