/*
 * Names an event handler for VersionUpdateEvent values of one resource type, adding no methods of
 * its own.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.events.EventHandler;

public interface ResourceEventHandler<R extends AbstractResource> extends EventHandler<VersionUpdateEvent<R>> {
}
