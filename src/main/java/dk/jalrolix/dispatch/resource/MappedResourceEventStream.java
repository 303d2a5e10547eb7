/*
 * Adapts a resource event stream over source type S into one over target type T by wrapping each
 * caller's handler in a handler registered on the source stream. Update and refresh events are
 * checked against the relay predicate on the unconverted source resource, then rebuilt with the
 * converter applied. Cache-refresh events are passed on with their value unchanged. Each wrapper
 * is kept in a concurrent map keyed by the caller's handler, so the matching remove call can
 * unregister that same wrapper from the source.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshIdEvent;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.events.EventHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class MappedResourceEventStream<S extends AbstractResource, T extends AbstractResource> implements ResourceEventStream<T> {

    private final ResourceEventStream<S> source;
    private final Function<S, T> converter;
    private final Predicate<S> relay;
    /**
     * Keyed by the caller's handler. Adding the same handler twice keeps only the latest wrapper
     * here, so one remove call unregisters only that wrapper from the source.
     */
    private final Map<EventHandler<VersionUpdateEvent<T>>, EventHandler<VersionUpdateEvent<S>>> sideEffect = new ConcurrentHashMap<>();
    private final Map<EventHandler<VersionRefreshResourceEvent<T>>, EventHandler<VersionRefreshResourceEvent<S>>> refresh = new ConcurrentHashMap<>();
    private final Map<EventHandler<VersionRefreshIdEvent<T>>, EventHandler<VersionRefreshIdEvent<S>>> cacheRefresh = new ConcurrentHashMap<>();

    public MappedResourceEventStream(ResourceEventStream<S> source, Function<S, T> converter) {
        // The default predicate accepts every resource, so only events with a null resource are
        // dropped.
        this(source, converter, s -> true);
    }

    public MappedResourceEventStream(ResourceEventStream<S> source, Function<S, T> converter, Predicate<S> relay) {
        this.source = source; this.converter = converter; this.relay = relay;
    }

    private boolean relayed(S s) {
        // An event whose resource is null is dropped before the predicate runs, so the predicate
        // never sees null.
        return s != null && relay.test(s);
    }

    private T convert(S s) {
        // Null stays null, so the converter is only ever applied to a non-null resource.
        return s != null ? converter.apply(s) : null;
    }

    /**
     * Keeps the version, converts both the current resource and the previous version, and copies
     * the property updates onto the new event, since the constructor does not carry them over.
     */
    private VersionUpdateEvent<T> map(VersionUpdateEvent<S> e) {
        var v = e.getValue();
        var out = new VersionUpdateEvent<>(
                new VersionResource<>(v.getVersion(), convert(v.getResource())),
                convert(e.getPreviousVersion())
        );
        out.addPropertyUpdate(e.getPropertyUpdates());
        return out;
    }

    private VersionRefreshResourceEvent<T> map(VersionRefreshResourceEvent<S> e) {
        var v = e.getValue();
        return new VersionRefreshResourceEvent<>(new VersionResource<>(
                v.getVersion(), convert(v.getResource())
        ));
    }

    @Override
    public void addSideEffectHandler(EventHandler<VersionUpdateEvent<T>> handler) {
        EventHandler<VersionUpdateEvent<S>> wrapper = (src, e) -> {
            // The relay test runs on the S resource before mapping, so the converter only runs for
            // events that will be delivered.
            if (relayed(e.getValue().getResource())) {
                handler.handle(src, map(e));
            }
        };
        // The wrapper is recorded before it is registered, so a remove call made right after add
        // can find it.
        sideEffect.put(handler, wrapper);
        source.addSideEffectHandler(wrapper);
    }

    @Override
    public void removeSideEffectHandler(EventHandler<VersionUpdateEvent<T>> handler) {
        var wrapper = sideEffect.remove(handler);
        // Removing a handler that was never added, or was already removed, does nothing.
        if (wrapper != null) source.removeSideEffectHandler(wrapper);
    }

    @Override
    public void addCacheRefreshHandler(EventHandler<VersionRefreshIdEvent<T>> handler) {
        // No relay check and no conversion: the source event's value is handed to a new
        // target-typed event unchanged.
        EventHandler<VersionRefreshIdEvent<S>> wrapper = (src, e) -> handler.handle(src, new VersionRefreshIdEvent<>(e.getValue()));
        cacheRefresh.put(handler, wrapper);
        source.addCacheRefreshHandler(wrapper);
    }

    @Override
    public void removeCacheRefreshHandler(EventHandler<VersionRefreshIdEvent<T>> handler) {
        var wrapper = cacheRefresh.remove(handler);
        if (wrapper != null) source.removeCacheRefreshHandler(wrapper);
    }

    @Override
    public void addRefreshHandler(EventHandler<VersionRefreshResourceEvent<T>> handler) {
        EventHandler<VersionRefreshResourceEvent<S>> wrapper = (src, e) -> {
            if (relayed(e.getValue().getResource())) {
                handler.handle(src, map(e));
            }
        };
        refresh.put(handler, wrapper);
        source.addRefreshHandler(wrapper);
    }

    @Override
    public void removeRefreshHandler(EventHandler<VersionRefreshResourceEvent<T>> handler) {
        var wrapper = refresh.remove(handler);
        if (wrapper != null) source.removeRefreshHandler(wrapper);
    }

    @Override
    public boolean isRefreshHandlerEnabled() {
        // Delegates to the source, since every refresh handler here ends up registered there.
        return source.isRefreshHandlerEnabled();
    }

}
