/*
 * Exposes a cancellation's replacement flag as a Boolean property attribute read through
 * isReplacement. The id "replacement" is passed as both base constructor arguments and equals
 * Cancellation.PROPERTY_REPLACEMENT.
 */
package dk.jalrolix.dispatch.cancellation.attributes;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class CancellationReplacement extends AbstractPropertyAttribute<Cancellation> {

	public static final String DEFAULT_ID = "replacement";

	public CancellationReplacement() {
		super(DEFAULT_ID, DEFAULT_ID);
	}

	@Override
	public Class<?> getAttributeClass() { return Boolean.class; }

	@Override
	public Object getAttribute(final Cancellation c) {
		return c.isReplacement();
	}
}
