/*
 * Caches resources by id in a Guava cache and, on update, replaces an entry only with a newer
 * version. The cache starts with caching disabled; setSizeLimit rebuilds it with a size bound and
 * access expiry, registers metrics for it and copies the old entries over. update stores an
 * incoming resource atomically when its version is newer and then passes the value it first read
 * to a side effect. A scheduled task logs the limit, size and statistics each minute.
 */
package dk.jalrolix.dispatch.database.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.cache.CacheLoader;
import com.google.common.util.concurrent.UncheckedExecutionException;

import dk.jalrolix.dispatch.database.ResourceCache;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class GuavaResourceCache<R extends AbstractResource> implements ResourceCache<R> {

    protected final Logger log;
    private final String tenantId;
    /**
     * Zero means disabled, as isDisabled reports and as the initial cache behaves; -1 means
     * unlimited, because setSizeLimit sets a maximum size only for non-negative values.
     */
    private int cacheSizeLimit = 0;
    private long lastCacheSizeLog = 0;

    /**
     * A null current entry always needs an update; otherwise the candidate wins only when the
     * cached version is before it, so an equal version is not replaced.
     */
    private static boolean updateNeeded(AbstractResource current, AbstractResource newCandidate) {
        return current == null || current.getVersion().isBefore(newCandidate.getVersion());
    }

    /**
     * Starts with caching disabled, matching cacheSizeLimit 0, until setSizeLimit swaps in a new
     * cache; stats are recorded for the periodic log.
     */
    protected Cache<String, R> cache = CacheBuilder.from(CacheBuilderSpec.disableCaching()).recordStats().build();

    public GuavaResourceCache(Logger log, String tenantId) {
        this.log = log;
        this.tenantId = tenantId;

        // Runs on a per-tenant single-thread scheduler, first after one minute and then every
        // minute.
        TenantExecutors.newSingleThreadScheduledExecutor(tenantId, "guavaResourceCache").scheduleAtFixedRate(() -> {
            log.log(Level.INFO, "maxSize=" + cacheSizeLimit + " size=" + cache.size() + " " + cache.stats().toString());
        }, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public void clear() {
        cache.invalidateAll();
    }

    @Override
    public long size() {
        return cache.size();
    }

    @Override
    public boolean isDisabled() {
        return cacheSizeLimit == 0;
    }

    @Override
    public boolean unlimitedCache() {
        return cacheSizeLimit == -1;
    }

    @Override
    public R get(String id) {
        return cache.getIfPresent(id);
    }

    @Override
    public R get(String id, Callable<? extends R> loader) {
        try {
            // Guava runs the loader when the id is missing and caches its value; loader failures
            // are rethrown unchecked as IllegalStateException.
            return cache.get(id, loader);
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw new IllegalStateException(e);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            // the loader has returned null
            log.log(Level.FINE, "Resource not found " + id);
            return null;
        }
    }

    private void logCacheAccessed() {
        long now = System.currentTimeMillis();
        // Logs at most once per 30 seconds after the last logged access.
        if (now - lastCacheSizeLog > 30000) {
            lastCacheSizeLog = now;
            log.info(String.format("Cache accessed. size=%d", cache.size()));
        }
    }

    /*
     * Update the cache with the given resource if it is newer than the cached one,
     * and pass the previously cached resource to the side effect.
     *
     * @param r     Resource to put in the cache.
     */
    @Override
    public void update(R r, Consumer<R> sideEffect) {
        logCacheAccessed();
        // A plain read first, so that a resource whose version is not newer returns without
        // entering compute; prev may be null when nothing was cached.
        R prev = cache.getIfPresent(r.getId());
        if (updateNeeded(prev, r)) {
            // compute so that the version check and the put happen atomically
            R newest = cache.asMap().compute(r.getId(), (key, current) -> updateNeeded(current, r) ? r : current);
            // compute returns the value it stored; if that is not r, another update stored a newer
            // version between the read and compute. Example: cached version 5 and r version 7
            // stores r and passes version 5 on; r version 5 returns at the else branch.
            if (!newest.equals(r)) {
                return; // a newer version is already cached, do not propagate
            }
        } else {
            return; // the cached version is not older, do not propagate
        }
        // prev is the value seen by the first read, before compute ran.
        sideEffect.accept(prev);
    }

    @Override
    public void invalidate(String id) {
        cache.invalidate(id);
    }

    @Override
    public void invalidate(Predicate<R> p) {
        // Ids are collected from the map view first and then invalidated, rather than removed
        // during iteration.
        List<String> toRemove = cache.asMap().values().stream().filter(p).map(R::getId).collect(Collectors.toList());
        cache.invalidateAll(toRemove);
    }

    @Override
    public void setSizeLimit(int cacheSize, Duration expireAfterAccess) {
        cacheSizeLimit = cacheSize;
        Cache<String, R> oldCache = cache;
        CacheBuilder builder = CacheBuilder.newBuilder().recordStats();

        // A negative size such as -1 leaves the new cache without a size bound, while 0 bounds it
        // to nothing.
        if (cacheSize >= 0) {
            builder.maximumSize(cacheSize);
        }
        // With a null expiry, entries stay until evicted by size or invalidated.
        if (expireAfterAccess != null) {
            builder.expireAfterAccess(expireAfterAccess);
        }

        cache = builder.build();
        // Registers the new cache with the global Micrometer registry under the logger name,
        // tagged with the tenant.
        GuavaCacheMetrics.monitor(Metrics.globalRegistry, cache, log.getName(), Collections.singletonList(Tag.of("tenant", tenantId)));
        // Copies the old entries into the new cache, which evicts any beyond its size bound.
        cache.putAll(oldCache.asMap());
    }

    @Override
    public double getSizeLimit() {
        return cacheSizeLimit;
    }

}
