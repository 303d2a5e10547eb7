/*
 * Drives one command id across resources of type R. A transition to requested runs onRequested and
 * marks the resource pending; a transition to initiated runs onInitiated and marks it done,
 * pending again on CommandRestartException, or error. Pending resources wait in a DelayQueue until
 * their modified time plus the configured delay and a random jitter, and pendingCommands keeps
 * only the newest version of each resource id. start opens a monitor thread that takes due entries
 * and submits requestCommand to a fixed pool. That thread first requeues pending resources and
 * resets stale initiated ones, and stop tears the queue state down.
 */
package dk.jalrolix.dispatch.command;

import com.google.common.primitives.Ints;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceCommandUtil;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionRefreshIdEvent;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.events.EventHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle delay and managed execution of commands.
 * Commands should be sequentially executed per resource, not
 * executed multiple times and executed with a reasonable delay.
 */
public class ResourceCommandHandler<R extends AbstractResource> implements ResourceEventRuleHandler<R> {

    private final Logger log;

    private final ResourceService<R> resourceService;
    private final PropertyService propertyService;
    private final ResourceCommandUtil<R> commandUtil;

    private final ResourceCommandConfig<R> commandConfig;
    private final Random random = new Random();

    private ScheduledExecutorService executor;
    /**
     * Resource id to the single queued entry for its newest pending version; updates go through
     * compute so the map and the queue change together for each id.
     */
    private final Map<String, CommandDelayed> pendingCommands = new ConcurrentHashMap<>();
    /**
     * An entry can be taken only once its startTime has passed; entries are ordered by startTime,
     * then by version.
     */
    private final DelayQueue<CommandDelayed> queue = new DelayQueue<>();
    private final Consumer<R> pendingConsumer;
    /**
     * Registered as a cache refresh handler in start and removed in stop.
     */
    private final EventHandler<VersionRefreshIdEvent<R>> resourceRefreshHandler = (s, e) -> handleResourceRefresh(e);
    private final ResourceEventHandler<R> resourceHandler = (s, e) -> handleResource(e);
    private final Version.Users user;
    private Class<R> type;
    private BiConsumer<R, Map<String, String>> onRequested;
    private BiConsumer<R, Map<String, String>> onInitiated;
    private BiConsumer<R, Map<String, String>> onError;
    private final ResourceFilter.PropertyResourceFilter commandInitiatedFilter;
    private final ResourceFilter.PropertyResourceFilter commandPendingFilter;

    /**
     * startTime is fixed when the entry is built and reads the delay setting at that moment, so a
     * changed delay affects only new entries. For example, modified 1,000,000 ms, delay 30,000 and
     * jitter 4,321 give 1,034,321.
     */
    private class CommandDelayed implements Delayed {

        String id;
        Version v;
        private final long startTime;

        public CommandDelayed(String id, Version version) {
            this.id = id;
            this.v = version;
            startTime = v.getModified().getTime() + commandConfig.getCommandDelay() + random.nextInt(10_000);
        }

        public String getId() {
            return id;
        }

        public Version getVersion() {
            return v;
        }

        @Override
        public boolean equals(Object other) {
            // Equality follows compareTo, so an entry matches only one with the same startTime and
            // version; queue.remove(prev) relies on this to find the old entry.
            return (other instanceof ResourceCommandHandler.CommandDelayed) && compareTo((Delayed) other) == 0;
        }

        @Override
        public int compareTo(Delayed o) {
            CommandDelayed other = (CommandDelayed) o;
            // Clamps the long gap into int range so a very large difference cannot wrap into the
            // wrong sign.
            int diff = Ints.saturatedCast(this.startTime - other.startTime);
            if (diff == 0) {
                diff = this.v.compareTo(other.v);
            }
            return diff;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Zero or negative once startTime has passed, which is when DelayQueue.take releases
            // the entry.
            long diff = this.startTime - System.currentTimeMillis();
            return unit.convert(diff, TimeUnit.MILLISECONDS);
        }
    }

    public ResourceCommandHandler(Class<R> type, ResourceService<R> resourceService, PropertyService propertyService, ResourceCommandUtil<R> commandUtil, Version.Users user) {
        // Passes null as onInitiated, so the initiated branch never runs; the next constructor
        // still supplies no-op onRequested and onError.
        this(type, resourceService, propertyService, commandUtil, user, null);
    }

    public ResourceCommandHandler(Class<R> type, ResourceService<R> resourceService, PropertyService propertyService, ResourceCommandUtil<R> commandUtil, Version.Users user, BiConsumer<R, Map<String, String>> doCommand) {
        // doCommand becomes onInitiated, and the no-op onRequested still lets a requested
        // transition move to pending.
        this(type, resourceService, propertyService, commandUtil, user, doCommand, (r, m) -> {
        }, (r, m) -> {
        });
    }

    public ResourceCommandHandler(Class<R> type, ResourceService<R> resourceService, PropertyService propertyService, ResourceCommandUtil<R> commandUtil, Version.Users user, BiConsumer<R, Map<String, String>> onInitiated, BiConsumer<R, Map<String, String>> onRequested, BiConsumer<R, Map<String, String>> onError) {
        this.type = type;
        this.resourceService = resourceService;
        this.propertyService = propertyService;
        this.onRequested = onRequested;
        this.onInitiated = onInitiated;
        this.onError = onError;
        this.commandUtil = commandUtil;

        this.commandConfig = commandUtil.getCommandConfig(propertyService);
        // These filters match the serialized property pair "<commandId>":"initiated" or
        // "<commandId>":"pending"; start uses them to fetch candidates for its scans.
        this.commandInitiatedFilter = resourceService.registerPropertyResourceFilter("\"" + commandUtil.getCommandId() + "\":\"" + ResourceCommandUtil.RequestState.initiated.name() + "\"");
        this.commandPendingFilter = resourceService.registerPropertyResourceFilter("\"" + commandUtil.getCommandId() + "\":\"" + ResourceCommandUtil.RequestState.pending.name() + "\"");

        this.user = user;
        // The logger name ends with the command id, so each handler's output can be told apart.
        log = Logger.getLogger(getClass().getName() + "." + commandUtil.getCommandId());

        // keep only the newest pending version of each resource in the delay queue
        pendingConsumer = (updated) -> {
            // compute runs atomically per id. An older update than the one queued is ignored. A
            // newer one replaces the queued entry if it is still pending; if it is no longer
            // pending, returning null drops the id from the map.
            pendingCommands.compute(updated.getId(), (x, prev) -> {
                if (prev != null) {
                    if (updated.getVersion().isBefore(prev.getVersion())) {
                        return prev;
                    }
                    queue.remove(prev);
                }
                if (commandUtil.isPending(updated)) {
                    CommandDelayed delayed = new CommandDelayed(updated.getId(), updated.getVersion());
                    queue.put(delayed);
                    return delayed;
                }
                return null;
            });
        };

    }

    @Override
    public Class<R> getType() {
        return type;
    }

    @Override
    public ResourceEventHandler<R> getResourceHandler() {
        return resourceHandler;
    }

    private void handleResourceRefresh(VersionRefreshIdEvent<R> e) {
        // The refresh event carries only an id, so the current resource is loaded from the
        // service.
        R updated = resourceService.getResource(e.getUpdatedId());
        pendingConsumer.accept(updated);
    }

    private void handleResource(VersionUpdateEvent<R> e) {
        R prev = e.getPreviousVersion();
        R r = e.getUpdated();

        // The two branches exclusive, with requested checked first. Property changes are collected
        // in map and handed to the event rather than written directly, so they are applied even on
        // failure, together with anything the callback put in map before it threw.
        if (onRequested != null
                && commandUtil.changedState(prev, r, ResourceCommandUtil.RequestState.requested)) {
            Map<String, String> map = new HashMap<>();
            try {
                onRequested.accept(r, map);
                // Pending is set only after onRequested returns normally.
                commandUtil.setPending(map);
            } catch (Exception ex) {
                log.log(Level.SEVERE, "command request failed", ex);
                applyOnError(onError, r, map);
                commandUtil.setError(map);
            }
            e.addPropertyUpdate(map);
        } else if (onInitiated != null
                && commandUtil.changedState(prev, r, ResourceCommandUtil.RequestState.initiated)) {
            Map<String, String> map = new HashMap<>();
            try {
                onInitiated.accept(r, map);
                commandUtil.setDone(map);
                log.log(Level.INFO, "command performed on resource=" + r.getId());
            } catch (CommandRestartException ex) {
                log.log(Level.INFO, "command restarted on resource=" + r.getId());
                commandUtil.setPending(map);
            } catch (Exception ex) {
                log.log(Level.SEVERE, "command failed on resource=" + r.getId(), ex);
                applyOnError(onError, r, map);
                commandUtil.setError(map);
            }
            e.addPropertyUpdate(map);
        }
    }

    private void applyOnError(BiConsumer<R, Map<String, String>> onError, R resource, Map<String, String> map) {
        // A failing onError is logged and swallowed, so the caller still goes on to setError.
        try {
            onError.accept(resource, map);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "command onError failed", ex);
        }
    }

    /**
     * Runs on a pool thread. The modifier is tied to the queued version and propagates exceptions,
     * so a conflicting change surfaces as VersionException. If the stored resource is now newer,
     * the conflict is logged at INFO as another party acting; otherwise it is logged at SEVERE.
     */
    protected void requestCommand(String resourceId, Version version) {
        try {
            log.info("Initiate command on resource=" + resourceId);
            VersionModifier vm = resourceService.getVersionModifierFactory().getVersionModifier(version, user);
            vm.setPropagateException(true);
            commandUtil.initiateCommand(resourceService, resourceId, vm);
        } catch (VersionException ex) {
            R r = resourceService.getResource(resourceId);
            if (r != null && version.isBefore(r.getVersion())) {
                log.log(Level.INFO, "some one else perform command on resource=" + resourceId + ", state=" + commandUtil.getState(r));
            } else {
                log.log(Level.SEVERE, "could not perform command on resource=" + resourceId, ex);
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "could not perform command on resource=" + resourceId, ex);
        }
    }

    /**
     * start must run before stop, which uses executor. The refresh handler is registered before
     * the scans, so updates that arrive meanwhile are not missed; pendingConsumer removes
     * duplicates by version. The monitor thread runs the two scans and then the sync loop in
     * submission order, and the loop holds that thread until it is interrupted.
     */
    public void start() {
        int poolSize = commandConfig.getCommandThreadPoolSize();
        ExecutorService pool = TenantExecutors.newFixedThreadPool(propertyService.getTenantId(), poolSize, commandUtil.getCommandId() + "Pool");
        executor = TenantExecutors.newSingleThreadScheduledExecutor(propertyService.getTenantId(), commandUtil.getCommandId() + "Monitor");
        // A permit is taken before each take, so at most poolSize jobs are running or queued in
        // the pool at once.
        Semaphore activeJobs = new Semaphore(poolSize);

        Runnable syncLoop = () -> {
            try {
                while (!executor.isShutdown()) {
                    activeJobs.acquire();
                    CommandDelayed candidate = queue.take();
                    // One-element array, because the lambda cannot assign a local variable.
                    boolean[] submitted = {false};
                    // Submits only if the taken entry is still the newest recorded for its id.
                    // Returning null removes the mapping, so a later pending version creates a
                    // fresh entry. If the id is absent, the lambda never runs and the permit is
                    // handed back below.
                    pendingCommands.computeIfPresent(candidate.getId(), (x, newest) -> {
                        if (candidate.getVersion().equals(newest.getVersion())) {
                            pool.submit(() -> {
                                try {
                                    requestCommand(candidate.getId(), candidate.getVersion());
                                } finally {
                                    activeJobs.release();
                                }
                            });
                            submitted[0] = true;
                            return null;
                        } else {
                            return newest;
                        }
                    });
                    if (!submitted[0]) {
                        // Without this release, a skipped or outdated entry would leak a permit
                        // and shrink the pool's usable capacity.
                        activeJobs.release();
                    }
                }
            } catch (InterruptedException ex) {
                if (executor.isShutdown()) {
                    log.log(Level.INFO, "exit job execution loop");
                } else {
                    log.log(Level.WARNING, "exit job execution loop", ex);
                }
            }
        };

        resourceService.resourceUpdated().addCacheRefreshHandler(resourceRefreshHandler);
        Date requestedLookback = commandConfig.getRequestedLookback();
        if (requestedLookback != null) {
            // Initiated resources inside the lookback window whose last change is over 10 minutes
            // old (600,000 ms) are set back to pending, using a modifier tied to their current
            // version.
            executor.execute(() -> resourceService.getResourcesAsStream(commandInitiatedFilter, new ResourceFilter.DateResourceFilter(requestedLookback))
                    .filter(commandUtil::isInitiated)
                    .filter(r -> r.getVersion().getModified().before(new Date(System.currentTimeMillis() - 600_000)))
                    .forEach(r -> commandUtil.pendingCommand(resourceService, r.getId(), resourceService.getVersionModifierFactory().getVersionModifier(r, r.getVersion()))));
        }
        Date pendingLookback = commandConfig.getPendingLookback();
        if (pendingLookback != null) {
            // Feeds pending resources found inside the lookback window into the queue, so work
            // that was already pending when start runs is picked up.
            executor.execute(() -> resourceService.getResourcesAsStream(commandPendingFilter, new ResourceFilter.DateResourceFilter(pendingLookback))
                    .filter(commandUtil::isPending)
                    .forEach(pendingConsumer));
        }
        executor.execute(syncLoop);
    }

    /**
     * Removing the refresh handler first stops new entries from arriving while the queue and map
     * are cleared.
     */
    public void stop() {
        resourceService.resourceUpdated().removeCacheRefreshHandler(resourceRefreshHandler);
        executor.shutdownNow();
        queue.clear();
        pendingCommands.clear();
    }
}
