/*
 * Applies an affine map to 2D points held as 1x2 Jama row vectors. Going forward it multiplies by
 * a 2x2 matrix and then adds an origin; going inverse it subtracts the origin first and then
 * multiplies. The constructor rejects null or wrongly sized matrices, so the fields are never null
 * once an instance exists.
 */
package dk.jalrolix.track.position.transformation.impl;

import Jama.Matrix;

import dk.jalrolix.track.position.transformation.Transformation;
import dk.jalrolix.track.position.transformation.TransformationNotDefinedException;

/**
 * <pre>
 * |x|   |x|   |   | |
 * |y| = |y| x |   | |
 *                  origin
 *
 * The order of actions are: coords * transmatrix + origin
 * If inverse, then: (coords - origin) * transmatrix
 *
 * </pre>
 *
 */
public class Linear2DTransformation implements Transformation {

	private Matrix transmatrix;
	private Matrix originmatrix;
	private boolean inverse;
	private String to;
	private String from;

	public Linear2DTransformation(String from, String to, Matrix transmatrix,
			Matrix originmatrix, boolean inverse){
		if (transmatrix != null && originmatrix != null) {
			if (transmatrix.getRowDimension() == 2
					&& transmatrix.getColumnDimension() == 2) {
				if (originmatrix.getRowDimension() == 1
						&& originmatrix.getColumnDimension() == 2) {
					this.transmatrix = transmatrix;
					this.originmatrix = originmatrix;
					this.inverse = inverse;
					this.from=from;
					this.to=to;
				} else {
					throw new TransformationNotDefinedException(
							"LinearTransformation2D: "
									+ "Wrong row or colomn dimension of originmatrix: The matrix has to be 1x2");
								}
			} else {
				throw new TransformationNotDefinedException(
						"LinearTransformation2D: "
								+ "Wrong row or colomn dimension of translationmatrix: The matrix has to be 2x2 and is: "
								+ transmatrix.getRowDimension() + "x"
								+ transmatrix.getColumnDimension());
			}
		} else {
			throw new TransformationNotDefinedException(
					"LinearTransformation2D: transmatrix or origin is null");
			}
	}


	@Override
	public double[] translate(double[] coordinates) {

		// Inputs of two or more values are accepted. Only the first two are transformed, and a
		// third value is passed through.
		if (coordinates.length < 2) {
			System.out.println("Number of coordinates: "+coordinates.length);
			throw new TransformationNotDefinedException(
					"LinearTransformation2D: Wrong number of parameters : Length of params should be 2");
		}
		Matrix cp = new Matrix(new double[][] { { coordinates[0],
				coordinates[1] } });
		// Example of the forward step with the identity matrix and origin (10, 20): (1, 2) becomes
		// (11, 22), and the inverse instance turns (11, 22) back into (1, 2).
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
		if (coordinates.length == 2) {
			return new double[] { cp.get(0, 0), cp.get(0, 1) };
		} else {
			return new double[] { cp.get(0, 0), cp.get(0, 1), coordinates[2] };
		}

	}

	@Override
	public Transformation getInverseTransformation() {
		// Inverting the matrix, keeping the origin and flipping the flag undoes the forward step,
		// since (p * T + o - o) * T^-1 = p. Jama throws if the matrix is singular, and from and to
		// are swapped.
		Matrix newtrans = transmatrix.inverse();
		Transformation result = new Linear2DTransformation(to, from, newtrans,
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
