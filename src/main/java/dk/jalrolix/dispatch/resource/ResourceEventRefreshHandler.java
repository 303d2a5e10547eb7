package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshIdEvent;
import dk.au.perpos.core.events.EventHandler;

/**
 * Event handler to handle a refresh resource event.
 *
 * <p>A refresh events indicate, to a service reading from the event stream, whether a version change occurred
 * while it was unavailable and it therefore needs to refresh its internal cache.
 *
 * <p>User can register refresh event handlers to a resource event stream via the
 * {@link ResourceEventStream#addCacheRefreshHandler(ResourceEventRefreshHandler) addCacheRefreshHandler} method.
 */
public interface ResourceEventRefreshHandler<R extends AbstractResource> extends EventHandler<VersionRefreshIdEvent<R>> {
}
