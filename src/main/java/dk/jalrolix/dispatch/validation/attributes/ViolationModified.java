/*
 * Gives a violation a "modified" attribute, or one under a caller-chosen id, holding the
 * modification time from its version. The value is returned as a Date, not as text.
 */
package dk.jalrolix.dispatch.validation.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.validation.Violation;

import java.util.Date;

/**
 * Generic violation attribute that contains the modification time of the violation.
 *
 */
public class ViolationModified extends AbstractResourceAttribute<Violation> {

	public static final String DEFAULT_ID = "modified";

	public ViolationModified() {
		super(DEFAULT_ID);
	}

	public ViolationModified(String id) {
		super(id);
	}

	/**
	 * The attribute is declared as Date because getAttribute hands back the version's Date
	 * unformatted.
	 */
	@Override
	public Class<?> getAttributeClass() {
		return Date.class;
	}

	@Override
	public Object getAttribute(Violation v) {
		return v.getVersion().getModified();
	}

}
