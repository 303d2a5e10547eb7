package dk.au.perpos.core.userauthentication.jwt;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import dk.au.perpos.core.userauthentication.storage.UserStorageInterface;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BlacklistCache {

    private static final Logger log = Logger.getLogger(BlacklistCache.class.getName());

    /**
     * The cache holds a single entry under this key; every get() and refresh() goes through it.
     */
    private static final Object KEY = new Object();

    // Refresh interval used by forTesting(); long enough that no refresh
    // happens while a test runs.
    private static final Duration TEST_NEVER_REFRESH = Duration.ofDays(3650);

    private final LoadingCache<Object, Blacklist> cache;

    // Dedicated executor for async reloads. This is a single-thread daemon
    // executor so reloads stay serialized and daemon threads do not keep the
    // JVM alive when the application exits.
    private final Executor refreshExecutor =
            Executors.newSingleThreadExecutor(daemonThreadFactory());

    public BlacklistCache(UserStorageInterface storage, Duration refreshInterval) {
        this(loaderFor(storage), refreshInterval);
    }

    BlacklistCache(Supplier<Blacklist> loader, Duration refreshInterval) {
        // The supplier is called once per load or reload and must return a new Blacklist each
        // time.
        CacheLoader<Object, Blacklist> baseLoader = CacheLoader.from(key -> loader.get());
        // asyncReloading returns the stale value immediately while the fresh one
        // loads in the background.
        this.cache = CacheBuilder.newBuilder()
                .refreshAfterWrite(refreshInterval.toMillis(), TimeUnit.MILLISECONDS)
                .build(CacheLoader.asyncReloading(baseLoader, refreshExecutor));
    }

    /**
     * Test-only factory: pins the cache to a single {@link Blacklist}
     * instance and effectively never refreshes. {@link #get()} returns the
     * provided instance.
     */
    public static BlacklistCache forTesting(Blacklist initial) {
        return new BlacklistCache(() -> initial, TEST_NEVER_REFRESH);
    }

    public Blacklist get() {
        // The first call loads synchronously on the caller's thread, so a failing loader surfaces
        // here as an unchecked exception. Later calls return the current snapshot.
        return cache.getUnchecked(KEY);
    }

    /** Write-through helper, called by the revocation path. */
    public void addBlacklistedToken(String jti, String userId, long expMs) {
        get().addBlacklistedToken(jti, userId, expMs);
    }

    public void addUserCutoff(String userId, long revokedAfterMs) {
        get().addUserCutoff(userId, revokedAfterMs);
    }

    /**
     * Evict blacklist rows that can no longer matter. See
     * {@link Blacklist#gc(long, long, long)} for the eviction conditions.
     */
    public void gc(long nowMs, long jwtLifetimeMs, long clockSkewMs) {
        get().gc(nowMs, jwtLifetimeMs, clockSkewMs);
    }

    /** Trigger an immediate reload. Mostly useful for tests. */
    public void refreshNow() {
        // The reload runs on refreshExecutor. get() keeps returning the old snapshot until it
        // completes.
        cache.refresh(KEY);
    }

    /**
     * Shut down the background executor owned by this cache. Call on
     * application teardown.
     */
    public void close() {
        if (refreshExecutor instanceof ExecutorService es) {
            // Interrupts any reload in progress. Reloads submitted afterwards are not run.
            es.shutdownNow();
        }
    }

    private static Supplier<Blacklist> loaderFor(UserStorageInterface storage) {
        return () -> {
            Blacklist fresh = new Blacklist();
            try {
                for (UserStorageInterface.BlacklistRow row : storage.loadJwtBlacklist()) {
                    // The token prefix is tested first. Rows matching neither prefix are skipped.
                    if (row.id().startsWith(JwtClaimNames.BLACKLIST_TOKEN_PREFIX)) {
                        String jti = row.id().substring(JwtClaimNames.BLACKLIST_TOKEN_PREFIX.length());
                        fresh.addBlacklistedToken(jti, row.userId(), row.timestampMs());
                    } else if (row.id().startsWith(JwtClaimNames.BLACKLIST_CUTOFF_PREFIX)) {
                        fresh.addUserCutoff(row.userId(), row.timestampMs());
                    }
                }
                return fresh;
            } catch (RuntimeException e) {
                log.log(Level.WARNING,
                        "JWT blacklist reload failed; serving previous snapshot", e);
                // Rethrowing lets the cache keep the previous value on reload; on the first load
                // there is none, and get() fails.
                throw e;
            }
        };
    }

    private static ThreadFactory daemonThreadFactory() {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            // The counter is per factory, so thread numbers restart for each cache instance.
            Thread t = new Thread(r, "blacklist-cache-refresh-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
