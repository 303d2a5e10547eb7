package dk.jalrolix.dispatch.database;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Per-id cache of resources. A size limit of 0 disables caching and -1 makes it unlimited. It can
 * also remember ids known to be absent.
 */
public interface ResourceCache<R> {

    /**
     * Number of resources currently held, not the configured limit.
     */
    long size();

    /**
     * True when the size limit is 0.
     */
    boolean isDisabled();

    /**
     * True when the size limit is -1.
     */
    boolean unlimitedCache();

    /**
     * Return a resource from the cache
     *
     * @param id The ID of the resource
     * @return The resource from the cache
     */
    R getCached(String id);

    /**
     * Get a resource from the cache using the on-demand loading option
     *
     * @param id     The ID of the resource
     * @param loader On-demand loader
     * @return The resource from the cache
     */
    R get(String id, Callable<? extends R> loader);

    /**
     * Update the cache
     *
     * @param r         Resource
     * @param sideEffect Side effects (typically other caches) to update
     */
    void update(R r, Consumer<R> sideEffect);

    /**
     * Remove a resoucre from the cache
     *
     * @param id ID of the resource to remove
     */
    void invalidate(String id);

    /**
     * Remove all resourced matching the predicate
     *
     * @param p A predicate matching the resources to remove
     */
    void invalidate(Predicate<R> p);

    /**
     * Enable cache of a certain size and track idle time
     *
     * @param cacheSize         0 to disable, -1 to use unlimited
     * @param expireAfterAccess The expire time window. Null to not expire
     * @param nullCacheEnabled Should we cache null pointers as well
     */
    void setSizeLimit(int cacheSize, Duration expireAfterAccess, boolean nullCacheEnabled);

    /** Enable/disable the null-result cache's dry-run mode. In dry-run, the loader is always called and a
     *  null-cache hit is recorded as pending; invalidate/update clear the entry, and a loader result that
     *  contradicts the null cache is WARN-logged if it is not resolved within a grace period. In non-dry-run,
     *  the null-result cache short-circuits the loader. */
    void setNullCacheDryRun(boolean nullCacheDryRun);

    /**
     * Get the size limit
     *
     * @return The size limit, -1 for unlimited cache size
     */
    double getSizeLimit();


}
