/*
 * Single-method id lookup, so a lambda or map::get can serve.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

@FunctionalInterface
public interface ResourceProviderGetResource<R extends AbstractResource> {
    R getResource(String resourceId);
}
