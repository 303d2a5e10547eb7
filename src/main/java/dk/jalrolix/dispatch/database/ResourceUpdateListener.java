package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionResourceId;

/**
 * Callback passed to ResourcesStorageInterface.setListener. The storage backend uses it to hand
 * over updates, one resource version at a time.
 */
public interface ResourceUpdateListener<R extends AbstractResource> {

    /**
     * Resume the stream of updates for the given version of the given resource.
     *
     * @param resourceVersionId    version/id representing the resource
     */
    public void resumeUpdate(VersionResourceId resourceVersionId);

}
