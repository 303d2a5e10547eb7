package dk.jalrolix.track.position.transformation;

/**
 * One directed conversion between two CRS descriptors.
 */
public interface Transformation {

	/**
	 * 
	 * @param coordinates
	 *            Either a 2D or 3D coordinate
	 * @return the transformed coordinate in the same dimension
	 * @throws TransformationNotDefinedException
	 *             if coordinates do not match the number of dimensions
	 */
	public double[] translate(double[] coordinates)
			throws TransformationNotDefinedException;

	public String getFrom();

	public String getTo();

	/**
	 * 
	 * @return the inverse transformation, fails if no inverse transformation is
	 *         defined
	 * @throws TransformationNotDefinedException
	 *             if no inverse transformation is defined
	 */
	public Transformation getInverseTransformation()
			throws TransformationNotDefinedException;

}
