package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.track.position.WGS84Position;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Boundary record
 *
 */
public record PositionBoundary(double minlongitude, double maxlongitude, double minlatitude, double maxlatitude) {
	/** constant for converting longitude to meters */
	public static final double METERS_PER_DEGREE_LON = 111_111;
	/** constant for converting latitude to meters */
	public static final double METERS_PER_DEGREE_LAT = 111_111;
	
	/**
	 * Calculates the boundary of a list of WGS position
	 * points.
	 * 
	 * @param nodes the nodes
	 * 
	 * @return the boundary, or null when there are no nodes
	 */
	public static PositionBoundary calcBoundary(List<WGS84Position> nodes) {
		// Starts as a zero-size rectangle at the first point and grows through Rectangle2D.add,
		// with x as longitude and y as latitude. An empty list gives null.
		Rectangle2D r = null;
		for (WGS84Position p : nodes) {
			if (r == null)
				r = new Rectangle2D.Double(p.getLongitude(), p.getLatitude(), 0, 0);
			else
				r.add(p.getLongitude(), p.getLatitude());
		}
		return (r!=null) ? new PositionBoundary(r.getMinX(), r.getMaxX(), r.getMinY(), r.getMaxY()) : null;
	}
	
	
	/**
	 * Calculates the scale in meters of the route
	 */
	public double getScale() {
		double latRef = (maxlatitude + minlatitude)*0.5;
		// A degree of longitude shrinks by cos of the mid latitude. At 60° one degree is about
		// 55,556 m, so a route 0.01° wide is about 556 m.
		double metersPerDegLon = METERS_PER_DEGREE_LON* Math.cos(Math.toRadians(latRef));
		
		double widthMeters = (maxlongitude -minlongitude) * metersPerDegLon;
		double heightMeters = (maxlatitude - minlatitude) * (METERS_PER_DEGREE_LAT);
		// The larger of the east-west and north-south extents is used. A single point gives 0 in
		// both directions.
		double routeScaleMeters = Math.max(widthMeters, heightMeters);
		
		//Avoid zero route size!!!
		if(routeScaleMeters == 0) 
			routeScaleMeters = 1.0;
		return routeScaleMeters;
	}

	/**
	 * @return the boundary as a Rectangle2D
	 */
	public Rectangle2D getRectangle2D() {
		return new Rectangle2D.Double(minlongitude,minlatitude,maxlongitude - minlongitude, maxlatitude - minlatitude);
	}
}
