/*
 * Hands out, for a resource class, a general provider, a by-source provider and a by-date
 * provider.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public interface ResourceProviderFactory {
    public <R extends AbstractResource> ResourceProvider<R> get(Class<R> clazz);
    public <R extends AbstractResource> ResourceBySourceProvider<R> bySource(Class<R> clazz);
    public <R extends AbstractResource> ResourceByDateProvider<R> byDate(Class<R> clazz);
}
