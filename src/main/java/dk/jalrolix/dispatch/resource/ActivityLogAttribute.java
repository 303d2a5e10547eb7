/*
 * Extends ResourceAttribute with a lookup of the ActivityLog for a given resource.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.version.AbstractResource;

public interface ActivityLogAttribute<R extends AbstractResource> extends ResourceAttribute<R> {

	ActivityLog getActivityLog( R r );

}
