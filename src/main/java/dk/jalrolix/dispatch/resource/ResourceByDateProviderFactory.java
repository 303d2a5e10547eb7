/*
 * Yields a by-date provider typed for a given resource class; usable as a lambda.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

@FunctionalInterface
public interface ResourceByDateProviderFactory {
    public <R extends AbstractResource> ResourceByDateProvider<R> get(Class<? extends R> resourceClass);
}
