package dk.jalrolix.track.position.transformation.impl;

import Jama.Matrix;

import dk.jalrolix.track.position.transformation.Transformation;

/**
 * This factory is responsible for building various transformation objects.
 * The users of the returned type only use the <code>Transformation</code>
 * type.
 * 
 */
public class DefaultTransformationFactory {

	/**
	 * Construct a EPSG transformation between WGS-84 and EPSG projections
	 * 
	 * @param fromEPSG
	 *            e.g. crs://WGS-84
	 * @param toEPSG
	 *            e.g. crs://EPSG:32632
	 */
	public Transformation constructEPSGTransformation(String fromEPSG,
			String toEPSG) {
		// Both descriptors are resolved in the constructor, so an unknown or malformed descriptor
		// fails here with TransformationNotDefinedException, not at translate time.
		return new GeoToolsEPSGTransformation(fromEPSG, toEPSG);
	}

	/**
	 * Construct a linear transformation between 2D transformations
	 * 
	 * @param from
	 *            e.g. crs://scn-2008
	 * @param to
	 *            e.g. crs://EPSG:32632
	 * @param originmatrix
	 *            2 element vector
	 * @param transmatrix
	 *            2x2 element matrix
	 */
	public Transformation constructLinear2DTransformation(String from,
			String to, double originmatrix[], double transmatrix[][]) {
		// The origin is wrapped as a single row, giving the 1x2 matrix the constructor requires.
		// false selects the forward order coords * transmatrix + origin.
		return new Linear2DTransformation(from, to, new Matrix(transmatrix),
				new Matrix(new double[][] { originmatrix }), false);
	}

	/**
	 * Construct a linear transformation between 3D transformations
	 * 
	 * @param from
	 *            e.g. crs://scn-2008
	 * @param to
	 *            e.g. crs://EPSG:32632
	 * @param originmatrix
	 *            3 element vector
	 * @param transmatrix
	 *            3x3 matrix
	 */
	public Transformation constructLinear3DTransformation(String from,
			String to, double originmatrix[], double transmatrix[][]) {
		// As above with a 1x3 origin. A 2-element coordinate later comes out with three values.
		return new Linear3DTransformation(from, to, new Matrix(transmatrix),
				new Matrix(new double[][] { originmatrix }), false);
	}
}
