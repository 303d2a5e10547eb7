package dk.jalrolix.dispatch.smartboard.webclient.generic;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Date;

/**
 * Synchronizer for resource types that the client loads on demand (by source, by date or by
 * request) rather than all at start. Nothing is loaded up front: the first poll only learns the
 * server's current version, and later polls fetch the changes made since then, which keeps the
 * resources already loaded up to date.
 */
public class DynamicGenericSynchronizer<R extends AbstractResource> extends GenericSynchronizer<R> {

    public DynamicGenericSynchronizer(LastActivityProvider lastActivityProvider, GenericServiceProxy<R> resourceService) {
        super(lastActivityProvider, resourceService, (Date) null);
    }
}
