/*
 * Contract for db monitor helpers: the client registers its own versions with ignore and clear,
 * the monitor passes each resource with an action to process, and clearUntil takes a version
 * bound.
 */
package dk.jalrolix.dispatch.database.impl;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilderVersioned;

import java.util.function.Consumer;

public interface DBMonitorHelperInterface<R extends AbstractResource> {

    public void ignore(ResourceBuilderVersioned<?> resource);

    public void clear(ResourceBuilderVersioned<?> resource);

    public void clearUntil(long version);

    public void process(ResourceBuilderVersioned<R> resource, Consumer<ResourceBuilderVersioned<R>> action);
}
