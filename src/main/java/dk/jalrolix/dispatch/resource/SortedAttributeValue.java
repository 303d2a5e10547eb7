package dk.jalrolix.dispatch.resource;

/**
 * Holds an attribute value together with a key to sort it by
 */
public class SortedAttributeValue {
	Object value;
	String sortKey;

	/**
	 * original must not be null; its toString() becomes the sort key.
	 */
	public SortedAttributeValue(Object original) {
		this(original, original.toString());
	}

	public SortedAttributeValue(Object value, String sortKey) {
		this.value = value;
		this.sortKey = sortKey;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return value.toString();
	}

	public String getSortKey() {
		return sortKey;
	}
}
