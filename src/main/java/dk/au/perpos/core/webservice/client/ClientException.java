/*
 * Checked exception that wraps an IOException from a web request, keeping the HTTP response code
 * and, optionally, the server's error body in the message.
 */
package dk.au.perpos.core.webservice.client;

import java.io.IOException;

/**
 * A failed web request, carrying the HTTP response code, or -1 if no response arrived.
 */
public class ClientException extends Exception {

	private final int responseCode;

	public ClientException(IOException cause, int responseCode) {
		this(cause, responseCode, null);
	}

	/**
	 * @param errorBody the error body sent by the server, or null if there was none. It is added to
	 *                  the message.
	 */
	public ClientException(IOException cause, int responseCode, String errorBody) {
		// With a body, the message is the cause's message, then ": ", then the body.
		super(errorBody == null ? cause.getMessage() : cause.getMessage() + ": " + errorBody, cause);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
