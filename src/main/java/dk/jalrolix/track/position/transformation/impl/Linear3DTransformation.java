/*
 * Applies an affine map to 3D points held as 1x3 Jama row vectors. Going forward it multiplies by
 * a 3x3 matrix and adds an origin; when the inverse flag is set it subtracts the origin and then
 * multiplies. Null or wrongly sized matrices are rejected in the constructor. A missing or NaN
 * height is computed as 0, and a NaN input height is carried through to the output.
 */
package dk.jalrolix.track.position.transformation.impl;

import Jama.Matrix;

import dk.jalrolix.track.position.transformation.Transformation;
import dk.jalrolix.track.position.transformation.TransformationNotDefinedException;

/**
 * <pre>
 * |x|   |x|   |   | |
 * |y| = |y| x |   | |
 * |z|   |z|   |   |z|
 *                  origin
 *
 * The order of actions are: coords * transmatrix + origin
 * If inverse,then: (coords - origin) * transmatrix
 *
 * </pre>
 *
 */
public class Linear3DTransformation implements Transformation {

	private Matrix transmatrix;
	private Matrix originmatrix;
	private boolean inverse;
	private String to;
	private String from;

	public Linear3DTransformation(String from, String to, Matrix transmatrix,
			Matrix originmatrix, boolean inverse) {
		if (transmatrix != null) {
			if (originmatrix != null) {
				if (transmatrix.getRowDimension() == 3
						&& transmatrix.getColumnDimension() == 3) {

					if (originmatrix.getRowDimension() == 1
							&& originmatrix.getColumnDimension() == 3) {
						this.transmatrix = transmatrix;
						this.originmatrix = originmatrix;
						this.inverse = inverse;
						this.from = from;
						this.to = to;
					} else {
						throw new TransformationNotDefinedException(
								"LinearTransformation3D: "
										+ "Wrong row or colomn dimension of originmatrix: The matrix has to be 1x3");
					}
				} else {
					throw new TransformationNotDefinedException(
							"LinearTransformation3D: "
									+ "Wrong row or colomn dimension of translationmatrix: The matrix has to be 3x3 and is: "
									+ transmatrix.getRowDimension() + "x"
									+ transmatrix.getColumnDimension());
				}
			} else {
				throw new TransformationNotDefinedException(
						"LinearTransformation3D: transmatrix or origin is null");
			}
		} else {
			throw new TransformationNotDefinedException(
					"LinearTransformation3D: transmatrix or origin is null");
		}
	}

	@Override
	public double[] translate(double[] coordinates) {

		// Anything with at least two values passes this check, and values after the third are
		// ignored.
		if (coordinates.length < 2) {
			System.out.println("Number of coordinates: "+coordinates.length);
			throw new TransformationNotDefinedException(
					"LinearTransformation3D: Wrong number of parameters : Length of params should be 2 or 3");
		}
		double x = coordinates[0];
		double y = coordinates[1];
		// A two-value input and a NaN height both enter the product as z = 0, so x and y still get
		// the full 3x3 map.
		double z = (coordinates.length == 3 && !Double.isNaN(coordinates[2])) ? coordinates[2]
				: 0;
		Matrix cp = new Matrix(new double[][] { { x, y, z } });
		if (!inverse) {
			if (transmatrix != null) {
				cp = cp.times(transmatrix);
			}
			if (originmatrix != null) {
				cp = cp.plus(originmatrix);
			}
		} else {
			if (originmatrix != null) {
				cp = cp.minus(originmatrix);
			}
			if (transmatrix != null) {
				cp = cp.times(transmatrix);
			}
		}
		// A NaN input height comes out as NaN, but a two-value input gets the computed height:
		// with the identity matrix and origin (0, 0, 5), (1, 2) maps to (1, 2, 5).
		return new double[] { cp.get(0, 0), cp.get(0, 1),
				coordinates.length > 2 && Double.isNaN(coordinates[2]) ? Double.NaN
						: cp.get(0, 2) };

	}

	@Override
	public Transformation getInverseTransformation() {
		// Builds the undoing map from the inverted matrix, the same origin and the opposite flag,
		// with from and to swapped.
		Matrix newtrans = transmatrix.inverse();
		Transformation result = new Linear3DTransformation(to, from, newtrans,
				originmatrix, !inverse);
		return result;
	}

	@Override
	public String getFrom() {
		return from;
	}

	@Override
	public String getTo() {
		return to;
	}

}
