package dk.au.perpos.core.userauthentication.openidconnect;

import java.io.IOException;

/**
 * Helper to receive an authorization code response. Use {@link #getRedirectUri()} to obtain the address the provider should redirect to,
 * {@link #waitForCode} to wait until the code is received, and {@link #close} to stop receiving.
 */
public interface AuthorizationCodeReceiver extends AutoCloseable
{

	/**
	 * Close the receiver.
	 */
	@Override
	void close() throws IOException;

	/**
	 * An HTTP redirect, from the provider, will be sent to this address when the user has granted/denied the OAuth request or there
	 * has been an error.
	 *
	 * @return The redirect address.
	 */
	String getRedirectUri() throws IOException;

	/**
	 * Wait for an authorization code.
	 *
	 * @return An authorization code.
	 * @throws IOException If there was an error handling the HTTP request or response.
	 */
	String waitForCode() throws IOException;
}
