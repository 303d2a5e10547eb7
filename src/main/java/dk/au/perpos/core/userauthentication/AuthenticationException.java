/*
 * Carries a message together with the underlying cause that made the operation fail.
 */
package dk.au.perpos.core.userauthentication;

/**
 * Unchecked, so it can leave service methods such as updateUser that declare no exceptions.
 */
public class AuthenticationException extends RuntimeException {

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
