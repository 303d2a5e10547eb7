package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;

public interface ResourceBySourceProvider<R extends AbstractResource> extends ResourceProvider<R> {

    public List<R> getResourcesBySource(Class<? extends AbstractResource> source, String sourceId);

    /**
     * Same lookup as the overload above, limited by a branch filter.
     */
    public List<R> getResourcesBySource(Class<? extends AbstractResource> source, String sourceId, ResourceBranchFilter filter);

    public List<Class<? extends AbstractResource>> getSourceTypes();

    /**
     * Decides whether resource h appears in by-source results; by default every resource does.
     */
    public default boolean includeInBySourceRequest(R h) {
        return true;
    }
}
