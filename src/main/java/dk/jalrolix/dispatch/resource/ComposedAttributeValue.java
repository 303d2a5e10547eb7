package dk.jalrolix.dispatch.resource;

/**
 * Composer can return ComposedAttributeValue instead of the object in
 * toString() to allow typing and translation when the value is shown to the user.
 * 
 *
 */

public class ComposedAttributeValue  {
	
	Object current;
	Object original;
	Object intermediate;
	
	public ComposedAttributeValue(Object original) {
		// All three values start out equal, so isOriginal() and isIntermediate() are both true.
		this(original, original);
	}
	
	public ComposedAttributeValue(Object original, Object intermediate) {
		this(original, intermediate, intermediate);
	}
	
	public ComposedAttributeValue(Object original, Object intermediate, Object current) {
		this.original = original;
		this.intermediate = intermediate;
		this.current = current;
	}
	
	/**
	 * @return the value of the attribute that is currently shown to the user
	 */
	public Object getCurrent() {
		return current;
	}
	
	@Override
	public String toString() {
		// current must not be null. The same applies to original and intermediate in the equality
		// checks below.
		return current.toString();
	}

	/**
	 * @return the original attribute value
	 */
	public Object getOriginal() {
		return original;
	}
	
	/**
	 * @return true if the current value is unchanged, e.g. not translated
	 */
	public boolean isOriginal() {
		// This uses equals, so a translated value that compares equal to the original still counts
		// as original.
		return original.equals(current);
	}

	/**
	 * @return true if the current value equals the intermediate value
	 */
	public boolean isIntermediate() {
		return intermediate.equals(current);
	}

}
