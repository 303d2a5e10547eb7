package dk.jalrolix.dispatch.database.impl;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilderVersioned;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Ensures exactly once processing of resources which might appear twice in the stream of updates as a result
 * of client updates and reading db monitor stream.
 * <p>
 * The check is based on method ignore called by the client and process called by the db monitor.
 * Ignore is called with the resource returned by the client. Process skips incoming resources
 * whose version is not later than the version stored for the resource.
 *
 * @param <R> resource type
 */
public class DBMonitorWithDelayHelper<R extends AbstractResource> implements DBMonitorHelperInterface<R> {

    protected static final Logger log = Logger.getLogger(DBMonitorHelper.class.getName());

    protected Map<String, Long> ignoreList = new ConcurrentHashMap<>();
    /**
     * Version id to modified time in milliseconds, for own writes the db monitor has not yet
     * delivered. It is used only to warn about writes that never arrive.
     */
    protected Map<Long, Long> myUpdatesNotProcessed = new ConcurrentHashMap<>();

    private Class<? extends AbstractResource> resourceType;

    public DBMonitorWithDelayHelper(Class<? extends AbstractResource> resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * Should ignore the given resource if it shows op in the stream of updates passed to the function process
     *
     * @param r resource to ignore
     */
    public void ignore(ResourceBuilderVersioned<?> r) {
        // Replacing an earlier ignore for the same id drops that version's pending entry, so only
        // the latest own write per id is tracked.
        Long prev = ignoreList.put(r.getId(), r.getVersion().getId());
        if (prev != null) {
            myUpdatesNotProcessed.remove(prev);
        }
        myUpdatesNotProcessed.put(r.getVersion().getId(), r.getVersion().getModified().getTime());
    }

    /**
     * Remove the resource from the ignore list as it has been propagated
     *
     * @param r resource to clear
     */
    @Override
    public void clear(ResourceBuilderVersioned<?> r) {
        if (r != null) {
            // The pending entry is cleared only if the stored version was still this one.
            if (ignoreList.remove(r.getId(), r.getVersion().getId())) {
                myUpdatesNotProcessed.remove(r.getVersion().getId());
            }
        }
    }

    /**
     * Drops every id whose stored version is at most the given version, and warns for those still
     * pending. For example, with a at 4 and b at 9, clearUntil(5) drops a and keeps b.
     */
    public void clearUntil(long version) {
        // checks if some of my updates were skipped
        ignoreList.entrySet().stream()
                .filter(e -> e.getValue() <= version)
                .forEach(e -> {
                    String id = e.getKey();
                    long versionId = e.getValue();
                    myUpdatesNotProcessed.computeIfPresent(versionId, (x, t) -> {
                        log.warning("db monitor detects missing resource, resourceType=" + resourceType.getSimpleName() + ", id=" + id + ", version=" + x + ", timestamp=" + t);
                        return null;
                    });
                });
        // removeIf on values() removes the whole map entry.
        ignoreList.values().removeIf(v -> v <= version);
    }

    /**
     * Should be called by the db monitor for resources it processes
     *
     * @param r      resource processed by the db monitor
     * @param action action to perform unless the resource is ignored
     */
    public void process(ResourceBuilderVersioned<R> r, Consumer<ResourceBuilderVersioned<R>> action) {
        String id = r.getId();
        long version = r.getVersion().getId();
        Long stored = ignoreList.get(id);

        // Any arrival for the id counts as delivery of the stored version, even if the arriving
        // version differs.
        if (stored != null) {  // remove from myUpdatesNotProcessed if send by me
            myUpdatesNotProcessed.remove(stored);
        }
        if (stored == null || stored < version) { // this is a new version.
            // The stored version only moves forward. If another thread stored a higher version
            // meanwhile, this arrival is not acted on.
            Long updated = ignoreList.compute(id, (x, v) -> v == null ? version : Math.max(v, version));
            if (updated == version) {
                // Only the thread that updates the stored version should continue
                action.accept(r);
            }
        } else if (stored > version) {
            // Unlike DBMonitorHelper, an older arrival is only logged, not processed.
            log.warning(String.format("Sanity check failed in db monitor for resource=%s version=%d storedVersion=%d", id, version, stored));
        } // version are equal, caller called the action. Nothing to do.
        // Above 10000 entries, the lower half by version is cleared. For example, with 10001
        // entries the cut is versions[5000], which removes at least 5001 entries. The size is
        // checked again under the lock so that only one thread truncates.
        if (ignoreList.size() > 10000) {  // Avoid the ignore list to grow indefinitely
            synchronized (ignoreList) {
                if (ignoreList.size() > 10000) {
                    log.severe("ignoreList too large. Truncates list");
                    long[] versions = ignoreList.values().stream().mapToLong(Long::longValue).toArray();
                    Arrays.sort(versions);
                    clearUntil(versions[versions.length / 2]); // truncate at median version
                }
            }
        }
    }
}
