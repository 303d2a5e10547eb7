/*
 * Checked exception for resource handlers that carries a Reason alongside the message and an
 * optional cause.
 */
package dk.au.perpos.core.webservice;

public class ResourceException extends Exception {

	public enum Reason {
		BAD_REQUEST,
		NOT_IMPLEMENTED,
		INTERNAL_ERROR,
		CREATED,
		NOT_FOUND,
		VERSION_CONFLICT,
		FORBIDDEN
	}
	private static final long serialVersionUID = 2295855561134948049L;
	/**
	 * Constructors without a Reason keep this BAD_REQUEST default; the ones that take a Reason
	 * delegate first and then overwrite it.
	 */
	private Reason reason = Reason.BAD_REQUEST;
	public ResourceException(String message) {
		super(message);
	}
	public ResourceException(String message, Exception exception) {
		super(message,exception);
	}

	public ResourceException(Reason reason,String message,Exception exception) {
		this(message,exception);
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
