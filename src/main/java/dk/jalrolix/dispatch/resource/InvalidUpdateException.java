/*
 * An unchecked exception that carries only a message.
 */
package dk.jalrolix.dispatch.resource;

public class InvalidUpdateException extends RuntimeException {

	public InvalidUpdateException(String msg) {
		super(msg);
	}

}
