/*
 * Gives a violation a "type" attribute, or one under a caller-chosen id, holding its type (the
 * class of the resource it came from) as text.
 */
package dk.jalrolix.dispatch.validation.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.validation.Violation;

/**
 * Generic resource attribute for the type of a Violation.
 *
 */
public class ViolationType extends AbstractResourceAttribute<Violation> {

	public static final String DEFAULT_ID = "type";

	public ViolationType() {
		super(DEFAULT_ID);
	}

	public ViolationType(String id) {
		super(id);
	}

	@Override
	public Object getAttribute(Violation v) {
		// Class.toString is used, so the text has the form "class
		// dk.jalrolix.dispatch.admin.ServiceAgreement".
		return v.getType().toString();
	}
	
}
