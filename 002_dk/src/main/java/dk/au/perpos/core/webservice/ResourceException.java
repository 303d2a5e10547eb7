/*
 * Checked exception that carries a Reason code alongside its message and optional cause, so
 * callers can tell which kind of resource failure occurred.
 */
package dk.au.perpos.core.webservice;

/**
 * Exception for Resource handling.
 * 
 * Contains a reason for why the request failed
 */
public class ResourceException extends Exception {
	private static final long serialVersionUID = 2295855561134948049L;

	public static enum Reason {
		BAD_REQUEST, NOT_IMPLEMENTED, INTERNAL_ERROR, CREATED, NOT_FOUND, VERSION_CONFLICT
	}

	/**
	 * Constructors without a Reason leave this as BAD_REQUEST.
	 */
	private Reason reason = Reason.BAD_REQUEST;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String message, Exception exception) {
		super(message, exception);
	}

	/**
	 * Delegates message and cause first, then overrides the default reason.
	 */
	public ResourceException(Reason reason, String message, Exception exception) {
		this(message, exception);
		this.reason = reason;
	}

	public ResourceException(Reason reason, String message) {
		this(message);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
