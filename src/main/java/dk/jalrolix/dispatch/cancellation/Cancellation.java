/*
 * A named cancellation resource with two boolean flags; the constants give the property keys under
 * which the flags are stored.
 */
package dk.jalrolix.dispatch.cancellation;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

public interface Cancellation extends AbstractNamedResource {
	public static final String PROPERTY_REPLACEMENT = "replacement";
	public static final String PROPERTY_INCLUDETRANSPORT = "includeTransport";


	public boolean isReplacement();

	public boolean includeTransport();

}
