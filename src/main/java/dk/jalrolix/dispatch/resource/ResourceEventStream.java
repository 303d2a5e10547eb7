package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshIdEvent;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.events.EventHandler;

public interface ResourceEventStream<R extends AbstractResource> {
    /**
     * Adds a handler such that it will be called after resources are written but
     * before updates are sent out in the event stream.
     */
    public void addSideEffectHandler(EventHandler<VersionUpdateEvent<R>> handler);
    
    /**
     * Handler called with refresh events so cached copies can be reloaded by id.
     */
    public void addCacheRefreshHandler(EventHandler<VersionRefreshIdEvent<R>> handler);
    
    public void removeSideEffectHandler(EventHandler<VersionUpdateEvent<R>> handler);
    
    public void removeCacheRefreshHandler(EventHandler<VersionRefreshIdEvent<R>> handler);
    
    /**
     * These events will be handled first!
     */
    public void addRefreshHandler(EventHandler<VersionRefreshResourceEvent<R>> handler);
    
    public void removeRefreshHandler(EventHandler<VersionRefreshResourceEvent<R>> handler);
    
    /**
     * If this is false refresh events are only enqueued (through logs compaction
     * times applies). This effectively adds a delay proportional to the queue
     * length. If true, these events will be handled immediately.
     */
    public boolean isRefreshHandlerEnabled();
}
