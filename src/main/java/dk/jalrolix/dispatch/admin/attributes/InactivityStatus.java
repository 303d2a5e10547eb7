/*
 * Immutable pair of an inactivity type and its display text. toString returns the text, so the
 * status shows directly wherever toString is used.
 */
package dk.jalrolix.dispatch.admin.attributes;

/**
 * Inactivity status of a resource today: its type and the text shown for it.
 */
public class InactivityStatus {

	public enum Type {
		ACTIVE, SOON_PAUSED, PAUSED
	}

	private final Type type;
	private final String text;

	public InactivityStatus(Type type, String text) {
		this.type = type;
		this.text = text;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String toString() {
		return text;
	}
}
