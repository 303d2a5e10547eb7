package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.database.ResourceTransaction;

/**
 * Used to create resource construction and update events.
 *
 * @param <R> the resource type for this event
 */
public class ResourceUpdateEvent<R extends AbstractResource> extends VersionUpdateEvent<R> {

    /**
     * Construct a new event to signal the construction of a resource.
     * @param updated the updated resource
     */
    public ResourceUpdateEvent(R updated) {
        super(new VersionResource<>(updated.getVersion(), updated), null);
    }
    /**
     * Construct an event signalling an update of a resource. Note: this may
     * not actually represent a change to the resource according to {@link #equals(Object)}.
     * @param previous the previous version of the resource, may be null if the resource was created
     * @param updated the new version of the resource
     */
    public ResourceUpdateEvent(R previous, R updated) {
        super(new VersionResource<R>(updated.getVersion(), updated), previous);
    }

    private ResourceTransaction<R> transaction;

    /**
     * Construct an event signalling an update of a resource made within a transaction.
     * @param previous the previous version of the resource, may be null if the resource was created
     * @param updated the new version of the resource
     * @param transaction the transaction of the update, may be null
     */
    public ResourceUpdateEvent(R previous, R updated, ResourceTransaction<R> transaction) {
        this(previous, updated);
        this.transaction = transaction;
    }

    public ResourceTransaction<R> getTransaction() {
        return transaction;
    }
}
