/*
 * An attribute with id "cancellationName" whose value is the cancellation's name. Unlike the two
 * flag attributes, it does not override getAttributeClass.
 */
package dk.jalrolix.dispatch.cancellation.attributes;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * Returns the name of a cancellation
 *
 */
public class CancellationName extends AbstractResourceAttribute<Cancellation> {

	public static final String DEFAULT_ID = "cancellationName";

	public CancellationName() {
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute( final Cancellation v ) {
		return v.getName();
	}
}
