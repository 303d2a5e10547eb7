/*
 * Unchecked exception signalling that a coordinate conversion cannot be built or applied, carrying
 * only a message.
 */
package dk.jalrolix.track.position.transformation;

public class TransformationNotDefinedException extends RuntimeException {

	private static final long serialVersionUID = -6444773824620809948L;

	public TransformationNotDefinedException(String string) {
		super(string);
	}

}
