/*
 * Immutable node identity compared only by its name text, so two identifiers with the same name
 * are equal and hash alike.
 */
package dk.jalrolix.dispatch.clustering;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one server node in a cluster; its text is what the election storage records.
 */
public final class NodeIdentifier {

	private final String name;

	/**
	 * A node of its own, with a random name.
	 */
	public NodeIdentifier() {
		this(UUID.randomUUID().toString());
	}

	public NodeIdentifier(String name) {
		// A null name fails at once with NullPointerException, so equals and hashCode never see
		// null.
		this.name = Objects.requireNonNull(name);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NodeIdentifier && name.equals(((NodeIdentifier) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
