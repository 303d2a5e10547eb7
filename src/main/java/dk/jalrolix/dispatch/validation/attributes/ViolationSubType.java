/*
 * Gives a violation a "subtype" attribute, or one under a caller-chosen id. The raw value is the
 * subtype itself, while the displayed value is the translation of the whole violation.
 */
package dk.jalrolix.dispatch.validation.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.validation.Violation;

/**
 * Generic resource attribute for the subtype of a Violation.
 *
 */
public class ViolationSubType extends AbstractResourceAttribute<Violation> {

	public static final String DEFAULT_ID = "subtype";

	public ViolationSubType() {
		super(DEFAULT_ID);
	}

	public ViolationSubType(String id) {
		super(id);
	}

	/**
	 * The raw form keeps the subtype object for uses that need the value itself rather than its
	 * translated text.
	 */
	@Override
	public Object getAttributeRaw(Violation v) {
		return v.getSubType();
	}

	@Override
	public Object getAttribute(Violation v) {
		return translate(v);
	}

	
}
