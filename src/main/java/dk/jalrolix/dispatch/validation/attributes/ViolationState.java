/*
 * Gives a violation a "state" attribute, or one under a caller-chosen id, holding its state after
 * translation.
 */
package dk.jalrolix.dispatch.validation.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.validation.Violation;

/**
 * Generic violation attribute that contains the translated state of the violation.
 *
 */
public class ViolationState extends AbstractResourceAttribute<Violation> {

	public static final String DEFAULT_ID = "state";

	public ViolationState() {
		super(DEFAULT_ID);
	}

	public ViolationState(String id) {
		super(id);
	}

	@Override
	public Class<?> getAttributeClass() {
		return ViolationState.class;
	}

	@Override
	public Object getAttribute(Violation v) {
		// A null state yields an empty string instead of being passed to translate.
		return v.getState() != null ? translate(v.getState()) : "";
	}
	
	
}
