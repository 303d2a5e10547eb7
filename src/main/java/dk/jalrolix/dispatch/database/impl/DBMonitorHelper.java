package dk.jalrolix.dispatch.database.impl;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilderVersioned;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Ensures exactly once processing of resources which might appear twice in the stream of updates as a result
 * of client updates and reading db monitor stream.
 * <p>
 * The check is based on method ignore called by the client and process called by the db monitor.
 * Ignore is called with the resource returned by the client. Process skips the next incoming resource
 * if its version equals the version passed to ignore.
 *
 * @param <R> resource type
 */
public class DBMonitorHelper<R extends AbstractResource> implements DBMonitorHelperInterface<R> {

    protected static final Logger log = Logger.getLogger(DBMonitorHelper.class.getName());

    /**
     * One version per id. A second ignore for the same id before process replaces the first. A
     * ConcurrentHashMap, shared by the client thread and the db monitor thread.
     */
    protected Map<String, Long> ignoreList = new ConcurrentHashMap<>();

    /**
     * Should ignore the given resource if it shows op in the stream of updates passed to the function process
     *
     * @param r resource to ignore
     */
    public void ignore(ResourceBuilderVersioned<?> r) {
        ignoreList.put(r.getId(), r.getVersion().getId());
    }

    /**
     * Remove the resource from the ignore list as it has been propagated
     *
     * @param r resource to clear
     */
    @Override
    public void clear(ResourceBuilderVersioned<?> r) {
        if (r != null) {
            // The two-argument remove deletes only while the stored version still equals this one.
            // A newer ignore for the id survives.
            ignoreList.remove(r.getId(), r.getVersion().getId());
        }
    }

    /**
     * Entries here leave only through process or clear.
     */
    public void clearUntil(long version) {
        // NOOP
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
        if (ignoreList.containsKey(id)) {
            try {
                // The entry is consumed on the first arrival of the id. The next arrival of that
                // id is processed normally.
                long storedVersion = ignoreList.remove(id);
                if (storedVersion != version) {
                    if (storedVersion < version) {
                        // this is a new version
                        action.accept(r);
                    } else {
                        // An arrival older than the ignored version is logged but still processed.
                        log.severe(String.format("Sanity check failed in db monitor for resource=%s version=%d storedVersion=%d",
                                id, version, storedVersion));
                        action.accept(r);
                    }
                } // version are equal
                // the caller already called action, do nothing.
            } catch (NullPointerException e) {
                // remove returned null because another thread took the entry after containsKey,
                // and unboxing null threw. The resource is processed anyway, so it is not lost.
                log.severe("Possible concurrency issue detected. Multiple threads have tried to process resource " + id);
                action.accept(r);
            }
        } else { // id not marked for ignore, process it
            action.accept(r);
        }
    }
}
