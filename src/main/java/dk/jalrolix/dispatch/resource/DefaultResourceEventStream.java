/*
 * Publishes resource events to three handler collections: update (side-effect) handlers, refresh
 * handlers, and cache handlers keyed by a version/resource id. Publishing an update first calls
 * the refresh path and then the update handlers. The refresh path always notifies cache handlers
 * first and notifies refresh handlers only when they were enabled at construction. The add and
 * remove methods forward to the matching collection.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionRefreshIdEvent;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.jalrolix.dispatch.version.VersionResourceId;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;

public class DefaultResourceEventStream<R extends AbstractResource> implements ResourceEventStream<R> {

    private final EventHandlerCollection<VersionUpdateEvent<R>> updateHandler;
    private final EventHandlerCollection<VersionRefreshResourceEvent<R>> refreshHandler;
    private final EventHandlerCollection<VersionRefreshIdEvent<R>> cacheHandler;
	/**
	 * Fixed by the constructor; it controls both whether refresh events are raised and whether
	 * refresh handlers may be added.
	 */
	private boolean enableRefreshHandler = false;

    public DefaultResourceEventStream(boolean enableRefreshHandler) {
    	this.enableRefreshHandler  = enableRefreshHandler;
        this.updateHandler = new EventHandlerCollection<>();
        // The anonymous subclasses add "refresh: " and "cache: " to the event type text, so these
        // events are named apart from update events.
        this.refreshHandler = new EventHandlerCollection<VersionRefreshResourceEvent<R>>() {
            @Override
            protected String getEventType(VersionRefreshResourceEvent<R> eventArgs) {
                return "refresh: " + super.getEventType(eventArgs);
            }            
        };
        this.cacheHandler = new EventHandlerCollection<VersionRefreshIdEvent<R>>() {
        	@Override
        	protected String getEventType(VersionRefreshIdEvent<R> eventArgs) {
        		return "cache: " + super.getEventType(eventArgs);
        	}
        };
    }

    public void publishUpdate(Version version, R resource, R oldVersion) {
        // Wraps the new resource and its version, passing the previous resource as the old
        // version, and raises it with this stream as sender.
        publishUpdate(this, new VersionUpdateEvent<R>(new VersionResource(version, resource), oldVersion));
    }

	/**
	 * Order: cache handlers, then refresh handlers if enabled, then side-effect handlers, so
	 * caches see the new version before side effects run.
	 */
	public void publishUpdate(Object sender, VersionUpdateEvent<R> event) {
	    publishRefresh(sender, event.getUpdated());
	    updateHandler.raise(sender, event);
	}
	
	public void publishRefresh(Object sender, R r) {
		publishCacheRefresh(sender, VersionResourceId.fromResource(r));
		if (enableRefreshHandler) {
			// The version is taken from the resource itself, not from the update event.
			VersionRefreshResourceEvent<R> e = new VersionRefreshResourceEvent<>(new VersionResource<>(r.getVersion(),r));
			refreshHandler.raise(sender,e);
		}
	}
	
	public void publishCacheRefresh(Object sender, VersionResourceId vr) {
		VersionRefreshIdEvent<R> event = new VersionRefreshIdEvent<>(vr);
		cacheHandler.raise(sender, event);
	}

    @Override
    public void addSideEffectHandler(EventHandler<VersionUpdateEvent<R>> handler) {
        updateHandler.addHandler(handler);
    }

	@Override
	public void addRefreshHandler(EventHandler<VersionRefreshResourceEvent<R>> handler) {
		// Adding a refresh handler when disabled throws, since the handler would never be called.
		if (!enableRefreshHandler)
			throw new RuntimeException("RefreshHandler not enabled");
		refreshHandler.addHandler(handler);
	}

	@Override
	public boolean isRefreshHandlerEnabled() {
		return enableRefreshHandler;
	}

	@Override
	public void addCacheRefreshHandler(EventHandler<VersionRefreshIdEvent<R>> handler) {
		cacheHandler.addHandler(handler);
	}

	@Override
	public void removeSideEffectHandler(EventHandler<VersionUpdateEvent<R>> handler) {
		updateHandler.removeHandler(handler);
	}

	@Override
	public void removeRefreshHandler(EventHandler<VersionRefreshResourceEvent<R>> handler) {
		refreshHandler.removeHandler(handler);		
	}

	@Override
	public void removeCacheRefreshHandler(EventHandler<VersionRefreshIdEvent<R>> handler) {
		cacheHandler.removeHandler(handler);
	}

}
