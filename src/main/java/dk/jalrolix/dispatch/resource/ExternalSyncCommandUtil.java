/*
 * A ResourceCommandUtil fixed to the "externalSync" command id.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public class ExternalSyncCommandUtil<R extends AbstractResource> extends ResourceCommandUtil<R> {

	public static final String EXTERNAL_SYNC = "externalSync";

	public ExternalSyncCommandUtil() {
		super(EXTERNAL_SYNC);
	}

}
