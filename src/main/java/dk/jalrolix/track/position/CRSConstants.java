/*
 * Gathers CRS identifier strings plus the origin points and 2x2 matrices for two local systems,
 * along with the shared UTM and WGS-84 identifiers. metersToCRS uses a TransformationService to
 * work out how one UTM metre scales into any target CRS.
 */
package dk.jalrolix.track.position;

import dk.jalrolix.track.position.transformation.TransformationService;

public class CRSConstants {
	/**
	 * Constants used for local CRS
	 */
	public static final String SCN2008 = "crs://scn-2008";
	public static final double[] SCN2008ORIGIN = (new double[] { 573757.62,
			6225815.53 });
	public static final double[][] SCN2008TRANSFORMATIONMATRIX = new double[][] {
			{ -0.19866157072042, -0.90099959016414 },
			{ 0.898888183421159, -0.195898694893936 } };
	
	public static final String SCN2009 = "crs://scn-2009";
	public static final double[] SCN2009ORIGIN = (new double[] { 573776.02,
			6225785.13 });
	public static final double SCN2009TURN = 4.92800;
	/**
	 * This is a plain 2D rotation by SCN2009TURN. Math.cos and Math.sin take that value as
	 * radians.
	 */
	public static final double[][] SCN2009TRANSFORMATIONMATRIX = new double[][] {
			{ Math.cos(SCN2009TURN), -Math.sin(SCN2009TURN) },
			{ Math.sin(SCN2009TURN), Math.cos(SCN2009TURN) } };
	

	/**
	 * Constants used in all locations
	 */
	public static final String UTM32V = "crs://EPSG:32632";
	public static final String WGS84 = "crs://WGS-84";

	/**
	 * Constants for location names
	 */
	public static final String STORCENTERNORD = "Storcenter Nord";
	public static final String KATRINEBJERG = "Katrinebjerg";

	/**
	 * Return meters in target CRS
	 */
	public static double metersToCRS(TransformationService t, String crs) {
		// Maps the UTM points (0,0) and (1,0), which are one metre apart along easting, into the
		// target CRS and returns the distance between the results. A CRS scaled by 2 would give 2.
		// Only the easting direction is sampled.
		double[] origo = t.transform(UTM32V, crs, new double[] { 0, 0 });
		double[] unitVectorX = t.transform(UTM32V, crs, new double[] { 1, 0 });
		double[] resultingVector = { origo[0] - unitVectorX[0],
				origo[1] - unitVectorX[1] };
		return Math.sqrt((resultingVector[0] * resultingVector[0])
				+ (resultingVector[1] * resultingVector[1]));

	}

}
