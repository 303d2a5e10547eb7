package dk.jalrolix.track.position.transformation;

import java.util.Collection;
import java.util.Map;

/**
 * Converts coordinates between CRS descriptors by chaining registered transformations.
 */
public interface TransformationService {

	/**
	 * Translate given coordinates from one crs to another.
	 * 
	 * @param from
	 *            A crs descriptor, e.g crs://WGS-84
	 * @param to
	 *            A crs descriptor, e.g crs://EPSG:32632
	 * @param coordinates
	 *            Either a 2D or 3D coordinate, the coordinates have to match
	 *            the from crs
	 * @return the transformed coordinates in the correct crs
	 * @throws TransformationNotDefinedException
	 *             if no transformation chain is found or the coordinates do
	 *             not have a supported number of dimensions
	 */
	public double[] transform(String from, String to, double[] coordinates);

	/**
	 * Check if a transformation between crs from and to exist.
	 * 
	 * @param from
	 *            A crs descriptor, e.g crs://WGS-84
	 * @param to
	 *            A crs descriptor, e.g crs://EPSG:32632
	 * @return true if transformation between is defined
	 */
	public boolean hasTransformation(String from, String to);

	/**
	 * Return the registered transformations in the form: from -> collection of
	 * tos.
	 */
	public Map<String, Collection<String>> getTransformations();

	/**
	 * Registers a single direction only; unlike the register*Transformation methods, no inverse is
	 * added. In TransformationServiceImpl, an existing transformation for the same from/to pair is
	 * replaced, and the new edge becomes usable in chains at once.
	 */
	public void registerTransformation(Transformation transformation);

	/**
	 * Will register both the given transformation along with the inverse
	 * transformation
	 * 
	 * @param fromEPSG
	 *            e.g. crs://WGS-84
	 * @param toEPSG
	 *            e.g. crs://EPSG:32632
	 * @throws TransformationNotDefinedException
	 */
	public void registerEPSGTransformation(String fromEPSG, String toEPSG);

	/**
	 * Will register both the given transformation along with the inverse
	 * transformation
	 * 
	 * @param from
	 *            e.g. crs://scn-2008
	 * @param to
	 *            e.g. crs://EPSG:32632
	 * @param originmatrix
	 *            2 element vector
	 * @param transmatrix
	 *            2x2 element matrix
	 * @throws TransformationNotDefinedException
	 */
	public void registerLinear2DTransformation(String from, String to,
			double originmatrix[], double transmatrix[][]);

	/**
	 * Will register both the given transformation along with the inverse
	 * transformation
	 * 
	 * @param from
	 *            e.g. crs://scn-2008
	 * @param to
	 *            e.g. crs://EPSG:32632
	 * @param originmatrix
	 *            3 element vector
	 * @param transmatrix
	 *            3x3 element matrix
	 * @throws TransformationNotDefinedException
	 */
	public void registerLinear3DTransformation(String from, String to,
			double originmatrix[], double transmatrix[][]);
}
