/*
 * Carries only a message, which goes straight to RuntimeException.
 */
package dk.jalrolix.dispatch.resource;

/**
 * An update the editor is not allowed to make. Unchecked, so methods throwing it need not declare
 * it.
 */
public class ForbiddenException extends RuntimeException {

	public ForbiddenException(String msg) {
		super(msg);
	}

}
