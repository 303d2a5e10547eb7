package dk.jalrolix.dispatch.version;

/**
 * Encapsulates an error in version-checking.
 */
public class VersionException extends RuntimeException {

    /**
     * Needed because RuntimeException is Serializable.
     */
    private static final long serialVersionUID = 8515856510231714897L;

    /**
     * Null when the exception was built from a message only.
     */
    private AbstractResource currentResource;

    /**
     * Construct an exception with a given error message.
     * @param message the message to store.
     */
    public VersionException(String message) {
        super(message);
    }

    /**
     * Construct an exception with a given error message,
     * as well as the conflicting resource.
     * @param message the message to store
     * @param r the current resource, or null any can be communicated through the response message
     */
    public VersionException(String message, AbstractResource r) {
        super(message);
        this.currentResource = r;
    }

    /**
     * Construct an exception with a given error message,
     * as well as the conflicting resource.
     * @param message the message to store
     * @param r the current resource, or null any can be communicated through the response message
     * @param cause the exception cause
     */
    public VersionException(String message, AbstractResource r, Throwable cause) {
        super(message, cause);
        this.currentResource = r;
    }

    /**
     * Returns the current resource provided with the exception.
     * @param exception the exception to query
     * @param resourceType the expected type of the resource
     * @return the resource, or null if none or not of the expected type
     */
	public static <R extends AbstractResource> R getResource(VersionException exception, Class<R> resourceType) {
		// isInstance is false for null, so a missing resource and one of another type both give
		// null.
		if (resourceType.isInstance(exception.currentResource)) {
			return resourceType.cast(exception.currentResource);
		} else {
			return null;
		}
	}
}
