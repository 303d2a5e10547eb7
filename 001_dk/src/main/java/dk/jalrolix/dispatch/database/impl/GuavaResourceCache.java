package dk.jalrolix.dispatch.database.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.cache.CacheLoader;
import com.google.common.util.concurrent.Striped;
import com.google.common.util.concurrent.UncheckedExecutionException;

import dk.jalrolix.dispatch.database.ResourceCache;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Guava-backed, per-tenant resource cache with an optional negative cache of absent ids. A
 * single-thread scheduler logs statistics every minute and runs the dry-run checks.
 */
public class GuavaResourceCache<R extends AbstractResource> implements ResourceCache<R> {

    protected final Logger log;
    private final String tenantId;

    /**
     * Only a strictly newer version replaces the cached one. An equal version keeps the cached
     * instance.
     */
    private static boolean updateNeeded(AbstractResource current, AbstractResource newCandidate) {
        return current == null || current.getVersion().isBefore(newCandidate.getVersion());
    }

    /**
     * size above 0 bounds the cache, 0 gives a cache that keeps nothing but still records stats,
     * and a negative size is unbounded. Expiry is ignored when size is 0.
     */
    private static <V> Cache<String, V> newCache(int size, Duration expireAfterAccess) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().recordStats();
        if (size > 0) {
            builder.maximumSize(size);
        } else if (size == 0) {
            return CacheBuilder.from(CacheBuilderSpec.disableCaching()).recordStats().build();
        }
        if (expireAfterAccess != null) {
            builder.expireAfterAccess(expireAfterAccess);
        }
        return builder.build();
    }

    /**
     * Caching stays disabled until setSizeLimit is called.
     */
    protected Cache<String, R> cache = newCache(0, null);
    private Cache<String, Boolean> nullCache = newCache(0, null);
    /**
     * Keeps the negative cache bounded when the main cache is unlimited.
     */
    private static final int NULL_CACHE_UNLIMITED_SIZE_CAP = 1_000;
    private int cacheSizeLimit = 0;
    private long lastCacheSizeLog = 0;
    private boolean nullCacheEnabled = false;

    // Null-cache dry-run: when enabled, the cache still stores null results in the nullCache but ignores its
    // "known-absent" hint on get(). The loader is always called, and a loaded resource that the null cache
    // would have reported as absent is WARN-logged unless an invalidate/update arrives within the grace period.
    // Default is dry-run (true).
    private static final long NULL_CACHE_DRY_RUN_GRACE = TimeUnit.SECONDS.toMillis(10);
    private volatile boolean nullCacheDryRun = true;
    private volatile long nullCacheDryRunGraceMillis = NULL_CACHE_DRY_RUN_GRACE;

    @Override
    public void setNullCacheDryRun(boolean nullCacheDryRun) {
        this.nullCacheDryRun = nullCacheDryRun;
        if (!nullCacheDryRun) {
            // Flipping OFF must not leave residual tracking state that could produce spurious stale-cache WARNs
            // during a subsequent dry-run window
            nullCacheDryRunPending.clear();
        }
    }

    /**
     * The delay is taken when a check is scheduled, but the logged value is read when the check
     * runs.
     */
    void setNullCacheDryRunGraceMillis(long graceMillis) {
        this.nullCacheDryRunGraceMillis = graceMillis;
    }

    // Striped locks over the key space.
    private static final int KEY_LOCK_STRIPES = 256;
    /**
     * With 256 stripes, different ids can share a lock, so any hold blocks unrelated ids. Guava's
     * striped locks are reentrant.
     */
    private final Striped<Lock> keyLocks = Striped.lock(KEY_LOCK_STRIPES);
    private final ScheduledExecutorService scheduler;

    public GuavaResourceCache(Logger log, String tenantId) {
        this.log = log;
        this.tenantId = tenantId;
        scheduler = TenantExecutors.newSingleThreadScheduledExecutor(tenantId, "guavaResourceCache");
        scheduler.scheduleAtFixedRate(
                () -> log.log(Level.INFO, "maxSize=" + cacheSizeLimit
                                + " size=" + cache.size()
                                + " nullCacheSize=" + nullCache.size()
                                + " lockedKeyLocks=" + countLockedStripes() + "/" + keyLocks.size()
                                + " " + cache.stats().toString() + " nullCache: " + nullCache.stats().toString()),
                1, 1, TimeUnit.MINUTES);
    }

    /**
     * A point-in-time count for the stats log only. Stripes can change state while being counted.
     */
    private long countLockedStripes() {
        long locked = 0;
        for (int i = 0; i < keyLocks.size(); i++) {
            if (keyLocks.getAt(i) instanceof ReentrantLock rl && rl.isLocked()) {
                locked++;
            }
        }
        return locked;
    }

    @Override
    public long size() {
        return cache.size();
    }

    @Override
    public boolean isDisabled() {
        return this.cacheSizeLimit == 0;
    }

    @Override
    public boolean unlimitedCache() {
        return this.cacheSizeLimit == -1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R getCached(String id) {
        return cache.getIfPresent(id);
    }

    private void cacheNull(String id) {
        if (nullCacheEnabled) {
            nullCache.put(id, Boolean.TRUE);
        }
    }

    private void decacheNull(String id) {
        if (nullCacheEnabled) {
            nullCache.invalidate(id);
        }
    }

    /**
     * Dry-run mode records a "null-cache-would-have-hit" entry for each id it ignores; resolved by
     * {@link #invalidate(String)} or {@link #update}, unresolved entries are WARN-logged by a scheduled check
     * after the grace window.
     * Map value = timestamp recorded; the check uses {@link ConcurrentMap#remove(Object, Object)} so it only
     * removes the entry if the value matches.
     */
    private final ConcurrentMap<String, Long> nullCacheDryRunPending = new ConcurrentHashMap<>();

    private void registerDryRunPending(String id) {
        // putIfAbsent not put: keep the first registration timestamp
        nullCacheDryRunPending.putIfAbsent(id, System.currentTimeMillis());
    }

    private void clearDryRunPending(String id) {
        // Skips the remove in the usual case where nothing is pending.
        if (!nullCacheDryRunPending.isEmpty()) {
            nullCacheDryRunPending.remove(id);
        }
    }

    /**
     * Schedule a warn-check for an entry registered as pending at {@code registeredAt}. If at grace expiry the entry
     * is still the one scheduled against (compared by timestamp — another dry-run pass may have replaced it), a
     * truly stale negative cache is assumed and reported.
     */
    private void scheduleDryRunCheck(String id, long registeredAt) {
        scheduler.schedule(() -> {
            if (nullCacheDryRunPending.remove(id, registeredAt)) {
                log.log(Level.WARNING, "Null cache dry-run: loader returned a resource for id '" + id
                        + "' that the null cache would have reported as absent, and no invalidate/update arrived within "
                        + nullCacheDryRunGraceMillis + "ms. This indicates a stale negative cache entry.");
            }
        }, nullCacheDryRunGraceMillis, TimeUnit.MILLISECONDS);
    }


    private Lock lock(String id) {
        // Getting a lock operation is relatively expensive compared to the typical fast cache get
        // so only use it if the null cache is enabled
        // Worst case: Resource is deleted while being loaded. We then need to invalidate the cache.
        if (nullCacheEnabled) {
            Lock lock = keyLocks.get(id);
            lock.lock();
            return lock;
        } else {
            return null;
        }
    }

    private void unlock(Lock lock) {
        if (lock != null) {
            lock.unlock();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public R get(String id, Callable<? extends R> loader) {
        // A present entry skips the lock and the negative cache. If it expires before cache.get,
        // the loader runs without the lock, so a null result is then not stored as absent.
        boolean present = cache.asMap().containsKey(id);
        // Dry-run mode: ignore the null-cache hit and always run the loader. We then compare with the hint
        // post-load to flag stale entries.
        boolean nullCacheHit = !present && nullCacheEnabled && nullCache.getIfPresent(id) != null;
        if (nullCacheHit) {
            // Outside dry-run, a known-absent id returns null without calling the loader.
            if (!nullCacheDryRun) {
                return null;
            }
            registerDryRunPending(id);
        }
        // Only use the lock if the resource is not present
        Lock lock = present ? null : lock(id);
        try {
            // Calls loader if entry is missing
            return cache.get(id, () -> {
                // A thrown exception surfaces below as IllegalStateException. A null return makes
                // Guava throw InvalidCacheLoadException, so null is never stored in the main
                // cache.
                R r = loader.call();
                if (r == null) {
                    if (lock != null) {
                        // Only cache the non-existence of objects IF the caller indeed tried to load the object
                        // This prevents a resource from erroneously being added if it is deleted while being loaded
                        cacheNull(id);
                    }
                    clearDryRunPending(id);
                } else {
                    if (nullCacheHit) {
                        // Loader returned a resource the null cache would have reported as absent. If the pending
                        // entry is not cleared by update/invalidate before the check runs, that is a stale
                        // negative cache.
                        // Snapshot the registration timestamp so the check can verify identity before
                        // warning (ConcurrentMap.remove(key, value) is an atomic compare-and-delete).
                        Long ts = nullCacheDryRunPending.get(id);
                        if (ts != null) {
                            scheduleDryRunCheck(id, ts);
                        }
                    }
                    // A found resource drops any stale negative entry for its id.
                    decacheNull(id);
                }
                return r;
            });
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw new IllegalStateException(e);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            // Normal not-found path: Guava rejects the null the loader returned.
            log.log(Level.FINE, "Resource not found " + id);
            return null;
        } finally {
            // The lock is held through the whole load, so invalidate or update on the same stripe
            // waits. That stops a load racing with a delete from caching the id as present or
            // absent afterwards.
            unlock(lock);
        }
    }

    private void logCacheAccessed() {
        long now = System.currentTimeMillis();
        // At most about one log line per 30 s. The timestamp is unsynchronized, so concurrent
        // callers may both log.
        if (now - lastCacheSizeLog > 30_000) {
            // Typically called each time a resource in a report is requested
            // but log infrequently
            lastCacheSizeLog = now;
            log.info(String.format("Cache accessed. size=%d", cache.size()));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void update(R r, Consumer<R> sideEffect) {
        logCacheAccessed();
        // This previous value, possibly null, is what the side effect receives, not r.
        final R prev = cache.getIfPresent(r.getId());

        // This does not check if the version of r is after the current version in the database, but that is ok as any
        // updateCache callers should get their clone at least after the call to the mutator, thus any necessary
        // synchronization on the mutation is handled by other code paths
        if (updateNeeded(prev, r)) {
            // compute prevents that we replace a longer running process with an update request that was started by an older request
            R newest = cache.asMap().compute(r.getId(), (key, current) -> updateNeeded(current, r) ? r : current);
            // compute re-checks the version atomically, and the earlier check only avoids it. When
            // the cached version is already equal or newer, compute is skipped and the steps below
            // still run, all but the side effect.
            if (!newest.equals(r)) {
                // Another compute invocation was racing against us and won with a more recent copy.
                // We can stop here.
                return;
            }
            // We are the winner; we have updated the cache
        }

        // Locked so clearing the negative entry cannot interleave with an in-flight load storing
        // null for this id.
        Lock lock = lock(r.getId());
        try {
            decacheNull(r.getId());
        } finally {
            unlock(lock);
        }
        // A pending dry-run "loader returned a resource" is now followed by a subsequent authoritative update; no
        // stale-cache claim remains to be validated.
        clearDryRunPending(r.getId());
        // Dependent caches (clones) are not updated if we have a stale update so that also prevents us from
        // caching our dependent objects with stale data
        if (updateNeeded(prev, r)) {
            sideEffect.accept(prev);
        }
    }

    @Override
    public void invalidate(String id) {
        // Same stripe lock as get, so a load in progress finishes before both caches are cleared.
        Lock lock = lock(id);
        try {
            cache.invalidate(id);
            decacheNull(id);
        } finally {
            unlock(lock);
        }
        clearDryRunPending(id);
    }

    @Override
    public void invalidate(Predicate<R> p) {
        // Use a list to avoid concurrent modification, perhaps not necessary with guava
        List<String> toRemove = cache.asMap().values().stream().filter(p)
                .map(r -> r.getId()).collect(Collectors.toList());
        toRemove.forEach(id -> invalidate(id));
    }

    @Override
    public void setSizeLimit(int cacheSize, Duration expireAfterAccess, boolean nullCacheEnabled) {
        // Not atomic: readers may see the new flags together with the old cache instances until
        // both are replaced.
        this.cacheSizeLimit = cacheSize;
        this.nullCacheEnabled = nullCacheEnabled;
        // Note: we do not lock the cache here, so a new cache entry may be stored the old instance
        // This should not create any bugs since the load function will be called if not present
        // However, it will create issues if a test assumes that the cache is updated when the update function is called
        Cache<String, R> oldCache = cache;
        cache = newCache(cacheSize, expireAfterAccess);
        monitor(cache, log.getName());

        if (cacheSize != 0) {
            // Existing entries carry over. A smaller limit makes Guava evict the surplus, and size
            // 0 drops them all.
            cache.putAll(oldCache.asMap());
        }

        if (nullCacheEnabled) {
            // For example, -1 gives 1000 and 500 gives 500. 0 disables the negative cache even
            // when it is enabled.
            int nullCacheSize = cacheSize < 0 ? NULL_CACHE_UNLIMITED_SIZE_CAP : cacheSize;
            Cache<String, Boolean> oldNullCache = nullCache;
            nullCache = newCache(nullCacheSize, expireAfterAccess);
            if (nullCacheSize != 0) {
                nullCache.putAll(oldNullCache.asMap());
            }
        } else {
            // Disabling drops every remembered absent id.
            nullCache = newCache(0, null);
        }
        // Registered under a separate name so its meters do not replace those of the main cache.
        monitor(nullCache, log.getName() + "nullCache");
    }

    /**
     * You can create several caches, so this allows to have a prefix to distinguish. Set to the loggers name
     *
     * @param name the cache name - always referenced by a Logger
     */
    private void monitor(Cache<String, ?> cacheInstance, String name) {
        // Remove meters of a previously configured cache with the same name and tenant
        List<Meter> matches = Metrics.globalRegistry.getMeters().stream()
                .filter(m -> name.equals(m.getId().getTag("cache")) &&
                        tenantId.equals(m.getId().getTag("tenant")))
                .collect(Collectors.toList());
        matches.forEach(Metrics.globalRegistry::remove);
        GuavaCacheMetrics.monitor(Metrics.globalRegistry, cacheInstance, name,
                Collections.singletonList(Tag.of("tenant", tenantId)));
    }

    @Override
    public double getSizeLimit() {
        // -1 means unlimited and 0 means disabled.
        return cacheSizeLimit;
    }

}
