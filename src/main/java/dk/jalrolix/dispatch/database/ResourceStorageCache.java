/*
 * Wraps a ResourcesStorageInterface with an in-memory per-resource cache, optional per-source-type
 * id indexes and an optional resource-group filter cache, and delegates writes, history and
 * uncached queries to the wrapped storage. Each write goes to the database first; the returned
 * resource is then re-cached and its identifier published on a topic for this resource type.
 * Changes come back through two channels, a database listener and that topic, and the two
 * pending-id collections pair a report on one channel with the same report on the other.
 * handleUpdatedResource then advances the version controller, reloads or drops stale entries and
 * notifies the listener. Reads go through the cache loader, which on a miss fetches from the
 * database and runs the same source-index and group-cache side effects as a write.
 */
package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.database.impl.GuavaResourceCache;
import dk.jalrolix.dispatch.messaging.MessageService;
import dk.jalrolix.dispatch.messaging.ResourceIdentifier;
import dk.jalrolix.dispatch.messaging.Topic;
import dk.jalrolix.dispatch.messaging.impl.LocalMessageService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.Retry;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionController;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionResourceId;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.buffer.BoundedFifoBuffer;
import org.apache.commons.collections.buffer.CircularFifoBuffer;

import reactor.adapter.JdkFlowAdapter;
import reactor.core.Disposable;
import reactor.core.observability.micrometer.Micrometer;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * The bound on R gives every cached value a Version, which staleness checks, deleted filtering and
 * preloading all read.
 */
public class ResourceStorageCache<R extends AbstractResource> implements ResourcesStorageInterface<R> {

    /**
     * Named after the resource type id; the same name is the "cache" tag on every metric, so each
     * resource type gets its own metric series.
     */
    protected final Logger log;
    /**
     * Property key read by loadAllResources; the default is 10000, and a value of 0 or less turns
     * preloading off.
     */
    public static final String RESOURCE_CACHE_CHUNK_SIZE = "resourceCacheLoadChunkSize";
    /**
     * Property key whose value is passed to the ResourceGroupFilterCache constructor when the
     * group cache is enabled.
     */
    public static final String RESOURCE_STREAM_LOOKBACK = "resourceStreamLookback";
    public static final int RESOURCE_STREAM_LOOKBACK_DEFAULT = 1000;

    /**
     * Created per resource type id from the message service; carries identifiers of resources
     * mutated through this wrapper.
     */
    private final Topic<ResourceIdentifier> resourceTopic;

    private final Counter metricMessagesReceived;
    private final Counter metricMessagesSend;

    /**
     * Guards the two pending-id collections, but only in the listener-based monitor; the reactor
     * pipeline does not take this lock.
     */
    private final Object updateLock = new Object();

    /**
     * Ids reported by the topic but not yet by the database. An entry is removed when the matching
     * database report arrives, and matching relies on VersionResourceId.equals because
     * ArrayList.remove compares with equals.
     */
    private final Collection<VersionResourceId> idsFromMessageService = new ArrayList<>();
    /**
     * Mirror of idsFromMessageService for ids reported by the database first.
     */
    private final Collection<VersionResourceId> idsFromDatabase = new ArrayList<>();

    /**
     * Defaults when the properties are unset: messaging on and dry-run on, database monitor on and
     * dry-run off.
     */
    private final boolean syncThroughMessagingService;
    private final boolean syncThroughDatabaseMonitor;
    /**
     * A dry-run channel still counts and pairs its ids, but its reports do not by themselves
     * trigger handleUpdatedResource.
     */
    private final boolean syncThroughMessagingServiceDryRun;
    private final boolean syncThroughDatabaseMonitorDryRun;

    private final Counter metricIdsSeenByDatabase;
    private final Counter metricIdsSeenByMessageService;
    private final Counter metricResourcesUpdated;

    /**
     * All writes, cache misses, history calls and unfiltered scans go to this storage.
     */
    protected ResourcesStorageInterface<R> database;
    protected final ResourceCache<R> cache;
    /**
     * Filled lazily by getBySourceCache, one entry per source type.
     */
    private final Map<Class<? extends AbstractResource>, ResourceBySourceStorageCache<R>> cachesBySource
            = new HashMap<>(3);
    /**
     * Empty until setListener, so handleUpdatedResource notifies nobody before a listener is set.
     */
    private Collection<ResourceUpdateListener<R>> listeners = Collections.emptyList();

    /**
     * Makes threads that fall back to the database in getResourceStreamCached take turns, so only
     * one at a time lowers the group cache's earliest timestamp.
     */
    private final ReentrantLock rgroupMapLock = new ReentrantLock();
    /**
     * Cache optimized for resource group filter queries.
     */
    protected ResourceGroupFilterCache rgroupMap;
    /**
     * Set by useResourceGroupCache with a ttl of 0 or more and cleared by deactivate; gates both
     * group-cache updates and group-cache reads.
     */
    protected boolean useResourceGroupCache;
    /**
     * Filter applied to resources before storing them in {@link #rgroupMap}.
     */
    private Predicate<R> resourceGroupCacheFilter;
    protected PropertyUtils propertyUtils;

    /**
     * Only assigned by the reactor-based monitor, so it stays null in listener mode.
     */
    private Disposable fluxSubscription;

    /**
     * Uses the message service shared by the tenant, creating a LocalMessageService on the first
     * request for that tenant.
     */
    public ResourceStorageCache(ResourcesStorageInterface<R> storage, PropertyUtils propertyUtils) {
        this(storage, getMessageService(propertyUtils.getTenantId()), propertyUtils);
    }

    // shared between all caches of the same tenant
    public static final Map<String, MessageService> messageServices = new HashMap<>();

    /**
     * computeIfAbsent on the static map yields one service per tenant id for the life of the
     * class.
     */
    private static MessageService getMessageService(String tenantId) {
        return messageServices.computeIfAbsent(tenantId, t -> new LocalMessageService(t));
    }

    /**
     * Reads the sync flags first because the chosen monitor reads them. The cache must exist
     * before the monitor starts, since updates can arrive as soon as the listeners are registered.
     */
    public ResourceStorageCache(ResourcesStorageInterface<R> storage, MessageService messageService, PropertyUtils propertyUtils) {
        log = Logger.getLogger(ResourceStorageCache.class.getName() + "." + storage.getResourceTypeId());
        this.propertyUtils = propertyUtils;
        // Property defaults: messaging sync true, messaging dry-run true, database sync true,
        // database dry-run false, reactor monitor true.
        syncThroughMessagingService = propertyUtils.getBoolean("dk.jalrolix.dispatch.database.cache.sync.messaging", true);
        syncThroughMessagingServiceDryRun = propertyUtils.getBoolean("dk.jalrolix.dispatch.database.cache.sync.messaging.dryrun", true);
        syncThroughDatabaseMonitor = propertyUtils.getBoolean("dk.jalrolix.dispatch.database.cache.sync.database", true);
        syncThroughDatabaseMonitorDryRun = propertyUtils.getBoolean("dk.jalrolix.dispatch.database.cache.sync.database.dryrun", false);
        boolean useReactorBasedMonitor = propertyUtils.getBoolean("dk.jalrolix.dispatch.database.cache.sync.usereactor", true);

        // Every counter carries the cache and tenant tags, so several instances in one registry
        // stay apart.
        metricMessagesReceived = Metrics.counter("cache_messages_received", "cache", log.getName(), "tenant", propertyUtils.getTenantId());
        metricMessagesSend = Metrics.counter("cache_messages_send", "cache", log.getName(), "tenant", propertyUtils.getTenantId());
        metricIdsSeenByDatabase = Metrics.counter("cache_ids_seen_by_database", "cache", log.getName(), "tenant", propertyUtils.getTenantId());
        metricIdsSeenByMessageService = Metrics.counter("cache_ids_seen_by_message_service", "cache", log.getName(), "tenant", propertyUtils.getTenantId());
        metricResourcesUpdated = Metrics.counter("cache_resources_updated", "cache", log.getName(), "tenant", propertyUtils.getTenantId());
        // monitor sizes of the following collections:
        Metrics.gaugeCollectionSize("ids_from_message_service",
                Arrays.asList(Tag.of("cache", log.getName()),
                        Tag.of("tenant", propertyUtils.getTenantId())), idsFromMessageService);
        // The gauges watch the live collections, so they show the current number of unpaired ids
        // rather than a snapshot.
        Metrics.gaugeCollectionSize("ids_from_database_service",
                Arrays.asList(Tag.of("cache", log.getName()),
                        Tag.of("tenant", propertyUtils.getTenantId())), idsFromDatabase);

        // This must not be shared between all services!
        cache = new GuavaResourceCache<>(log, propertyUtils.getTenantId());

        this.database = storage;
        // getResourceTypeId reads from database, so the assignment above has to come first.
        this.resourceTopic = messageService.createResourceTopic(getResourceTypeId());

        // Exactly one monitor is installed. The reactor pipeline merges both channels into a
        // single subscriber; the listener variant handles each callback on the caller's thread.
        if (useReactorBasedMonitor) {
            initializeReactorBasedMonitor();
        } else {
            initializeListenerBasedMonitor();
        }
    }

    /**
     * Releases the resources held by this cache and stops synchronization.
     */
    public void deactivate() {
        // Null in listener mode, where no Flux subscription exists.
        if (fluxSubscription != null) {
            fluxSubscription.dispose();
        }
        // Detaching the database listener stops the database channel for both monitor variants.
        database.setListener(null);
        // Per setCacheSize, a limit of 0 disables the cache, so later cache() calls return at
        // once.
        cache.setSizeLimit(0, null);
        cachesBySource.values().forEach((c) -> {
            c.setCacheBySourceSize(0);
        });
        // Turns off group-cache updates in handleSideEffectsOnUpdate and the group-cache route in
        // getResourcesAsStream.
        useResourceGroupCache = false;
        if (rgroupMap != null) {
            rgroupMap.clear();
        }
    }

    /**
     * Builds one pipeline from the database channel and the topic channel, drops repeats within a
     * short window and hands each id to handleUpdatedResource.
     */
    private void initializeReactorBasedMonitor() {
        // Turns the push-style database listener into a Flow publisher; SubmissionPublisher.submit
        // blocks the calling thread while a subscriber's buffer is full.
        SubmissionPublisher<VersionResourceId> s = new SubmissionPublisher<>();
        database.setListener(s::submit);

        // When database sync is off the publisher has no subscriber, so submitted ids are not
        // consumed.
        Flux<VersionResourceId> dbFlux = syncThroughDatabaseMonitor ?
                JdkFlowAdapter.flowPublisherToFlux(s) :
                Flux.empty();

        Flux<VersionResourceId> messageFlux = syncThroughMessagingService ?
                Flux.<ResourceIdentifier>create((e) -> {
                    Consumer<ResourceIdentifier> cb = e::next;
                    resourceTopic.addListener(cb);
                    e.onCancel(() -> {
                        resourceTopic.removeListener(cb);
                    });
                }).map(ResourceIdentifier::asVersionResourceId) :
                Flux.empty();

        // Remembers the last 100 keys passed by distinct; CircularFifoBuffer drops the oldest key
        // when full.
        BoundedFifoBuffer distinctStore = new CircularFifoBuffer(100);

        dbFlux = dbFlux.doOnNext(x -> metricIdsSeenByDatabase.increment())
                .doOnNext(id -> {
                    // Worked case: the topic reports X at version 5 first, so
                    // idsFromMessageService holds X5; the database then reports X5, remove
                    // succeeds and nothing is recorded. Pairing is only tracked when the other
                    // channel is enabled.
                    if (syncThroughMessagingService && !idsFromMessageService.remove(id)) {
                        idsFromDatabase.add(id);

                        // The cap keeps at most about 1000 unpaired ids; when it is passed, every
                        // pending id is dropped at once, not just the oldest.
                        if (idsFromDatabase.size() > 1000) {
                            // clearing unmatched ids to avoid overcrowding or OOM
                            // should not get here unless code bug introduced
                            withTenant(() -> log.severe("Cache synchronization bug detected in idsFromDatabase.size=" + idsFromDatabase.size()));
                            idsFromDatabase.clear();
                        }
                    }
                })
                .filter(id -> !syncThroughDatabaseMonitorDryRun);

        // Same pairing as the database side, but against idsFromDatabase and with the
        // received-message counter added.
        messageFlux = messageFlux.doOnNext(x -> metricIdsSeenByMessageService.increment())
                .doOnNext(x -> metricMessagesReceived.increment())
                .doOnNext(id -> {
                    // Pairing only matters when the database channel is enabled; otherwise nothing
                    // would ever remove these entries.
                    if (syncThroughDatabaseMonitor && !idsFromDatabase.remove(id)) {
                        idsFromMessageService.add(id);

                        if (idsFromMessageService.size() > 1000) {
                            // clearing unmatched ids to avoid overcrowding or OOM
                            // should not get here unless code bug introduced
                            log.severe("Cache synchronization bug detected in idsFromMessageService.size=" + idsFromMessageService.size());
                            idsFromMessageService.clear();
                        }
                    }
                })
                .filter(id -> !syncThroughMessagingServiceDryRun);

        // Both channels meet here, and distinct is keyed on hashCode, so when the database and the
        // topic both report X5, the second report is dropped while the first is still among the
        // last 100 keys. Two different ids with the same hashCode in that window also count as
        // one. onErrorContinue logs a failure and moves on to the next id, so one bad id does not
        // end synchronization. Subscription runs on a single-thread tenant executor timed under
        // the tenant's _reactor metric name.
        this.fluxSubscription = Flux.merge(dbFlux, messageFlux)
                .distinct(Object::hashCode,
                        () -> distinctStore, (store, key) ->
                !store.contains(key) && store.add(key), BoundedFifoBuffer::clear)
                .doOnNext(id -> withTenant(() -> log.fine("C: " + String.valueOf(id))))
                .onErrorContinue((t, o) -> withTenant(() -> log.log(Level.SEVERE, "Error during cache synchronization", t)))
                .subscribeOn(Micrometer.timedScheduler(
                        Schedulers.fromExecutor(TenantExecutors.newSingleThreadExecutor(propertyUtils.getTenantId(), "cacheSync")),
                        Metrics.globalRegistry,
                        propertyUtils.getTenantId() + "_reactor"))
                .subscribe(this::handleUpdatedResource);
    }

    /**
     * Sets the tenant thread context only when none is present and clears it only in that case, so
     * a caller's own context survives.
     */
    private void withTenant(Runnable action) {
        String current = TenantExecutors.getTenantThreadContext();
        if (current == null) {
            TenantExecutors.setTenantThreadContext(propertyUtils.getTenantId());
        }
        action.run();
        if (current == null) {
            TenantExecutors.clearTenantThreadContext();
        }
    }

    /**
     * Both callbacks share updateLock, so pairing checks and additions on the two collections
     * never interleave.
     */
    private void initializeListenerBasedMonitor() {
        database.setListener((identifier) -> {
            // A database report is handled only when database sync is on and the topic has not
            // already reported the same id.
            boolean shouldHandleUpdate = syncThroughDatabaseMonitor;
            if (syncThroughMessagingService) {
                synchronized (updateLock) {
                    if (idsFromMessageService.remove(identifier)) {
                        shouldHandleUpdate = false;
                    } else {
                        idsFromDatabase.add(identifier);

                        if (idsFromDatabase.size() > 1000) {
                            // clearing unmatched ids to avoid overcrowding or OOM
                            // should not get here unless code bug introduced
                            log.severe("Cache synchronization bug detected in idsFromDatabase.size=" + idsFromDatabase.size());
                            idsFromDatabase.clear();
                        }
                    }
                }
            }
            // With the defaults (messaging dry-run true, database dry-run false), this condition
            // is true for every database report. The topic callback below then never handles
            // anything and only pairs ids, so the database listener drives all updates.
            if ((shouldHandleUpdate && !syncThroughDatabaseMonitorDryRun) || syncThroughMessagingServiceDryRun) {
                handleUpdatedResource(identifier);
            }
        });
        // Converts to VersionResourceId first so both collections hold the same type and equals
        // can pair them.
        resourceTopic.addListener((identifier) -> {
            VersionResourceId id = identifier.asVersionResourceId();
            metricMessagesReceived.increment();

            boolean shouldHandleUpdate = syncThroughMessagingService;
            if (syncThroughDatabaseMonitor) {
                synchronized (updateLock) {
                    if (idsFromDatabase.remove(id)) {
                        shouldHandleUpdate = false;
                    } else {
                        idsFromMessageService.add(id);

                        if (idsFromMessageService.size() > 1000) {
                            // clearing unmatched ids to avoid overcrowding or OOM
                            // should not get here unless code bug introduced
                            log.severe("Cache synchronization bug detected in idsFromMessageService.size=" + idsFromMessageService.size());
                            idsFromMessageService.clear();
                        }
                    }
                }
            }
            // Mirror of the database condition: the topic handles a report it saw first unless
            // messaging is dry-run, and handles every report while the database side is dry-run.
            if ((shouldHandleUpdate && !syncThroughMessagingServiceDryRun) || syncThroughDatabaseMonitorDryRun) {
                handleUpdatedResource(id);
            }
        });
    }

    /**
     * Counted even when skipped. A report that arrives before the database or its version
     * controller exists is dropped, not queued.
     */
    private void handleUpdatedResource(VersionResourceId identifier) {
        metricResourcesUpdated.increment();
        if (database == null || database.getVersionController() == null) {
            // database not ready yet - skip, next update should update
            log.warning("Database not ready yet. Skipping update of " + identifier);
            return;
        }

        // Builds a Modified version from the identifier's version id and modified timestamp and
        // makes it current, before any cached copy is compared.
        Version updatedVersion = new Version(identifier.version().getId(), identifier.getModified(), "", Version.State.Modified, false);
        database.getVersionController().setCurrentVersion(updatedVersion);

        R prev = getCached(identifier.resourceId());
        // A known resource triggers work only when the cached copy is older; an equal or newer
        // cached version means no reload and no listener call.
        if (prev != null) {

            // Check if we have an update for resource
            // Only a more recent update will be answered
            if (prev.getVersion().isBefore(updatedVersion)) {
                log.fine("Stale resource id=" + identifier.resourceId() + ", version=" + identifier.version());
                // If any source type is changeable, the entry is reloaded so the source index is
                // corrected. Otherwise it is only dropped and recorded in the group cache, and the
                // next getResource reloads it. With the default empty getCacheBySources the entry
                // is always dropped.
                if (getCacheBySources().values().stream().anyMatch(changeable -> changeable)) {
                    refreshResource(prev, ResourceBranchFilter.trunk);
                } else {
                    refreshResourceGroupCacheFilter(identifier);
                    // Do not bring copy of resource into cache it's not particular interested
                    uncache(identifier.resourceId());
                }
                listeners.forEach((l) -> l.resumeUpdate(identifier));
            }
        } else {
            // Check for unknown resources
            Map<Class<? extends AbstractResource>, Boolean> sources = getCacheBySources();
            // An uncached resource is loaded only when source indexes exist. A changeable source
            // forces refreshResource, whose side effects run with resourceChanged true and so
            // clear stale links; otherwise a plain getResource caches it.
            if (!sources.isEmpty()) {
                if (sources.values().stream().anyMatch(changeable -> changeable)) {
                    refreshResource(identifier.resourceId(), ResourceBranchFilter.trunk);
                } else {
                    getResource(identifier.resourceId(), ResourceBranchFilter.trunk);
                }
            } else {
                // Without source indexes, only the group cache learns of the change.
                log.fine("Unknown resource id=" + identifier.resourceId() + ", version=" + identifier.version());
                refreshResourceGroupCacheFilter(identifier);
            }
            listeners.forEach((l) -> l.resumeUpdate(identifier));
        }
    }

    /**
     * Cache resource groups in memory. This should not be used with a database backend that can not handle full storm
     * of updates.
     * <p>
     * Enabling this cache has with certain guarantees:
     * <p>
     * <ul>
     * <li>GetResourcesBySource from local cache is assumed to be complete.</li>
     * </ul>
     * <p>
     * Resources are removed:
     * <p>
     * <ul>
     * <li>When they change according to database timestamp</li>
     * </ul>
     *
     * @param ttl     milliseconds to keep entries - 0=infinitely
     * @param include predicate test resources must pass to be included in cache
     */
    public void useResourceGroupCache(long ttl, Predicate<R> include) {
        // The filter has to be set before the map exists, because updateCachedFilteredResource
        // reads it on every cached write.
        this.resourceGroupCacheFilter = include;
        useResourceGroupCache(ttl);
    }

    public void useResourceGroupCache(long ttl) {
        // A negative ttl leaves the flag and any existing map as they were. Each accepted call
        // builds a fresh map and discards all earlier entries.
        if (ttl >= 0) {
            this.useResourceGroupCache = true;
            rgroupMap = new ResourceGroupFilterCache(ttl, getSize(), database.getResourceTypeId(), getResourceStreamLookback());
        }
    }

    /**
     * Size passed to ResourceGroupFilterCache; defaults to 100.
     */
    protected int getSize() {
        return propertyUtils.getInt("dk.jalrolix.dispatch.cachefiltersize", 100);
    }

    protected int getResourceStreamLookback() {
        return propertyUtils.getInt(RESOURCE_STREAM_LOOKBACK, RESOURCE_STREAM_LOOKBACK_DEFAULT);
    }

    /**
     * Load as many resources as the database can deliver, but cache can hold.
     * <p>
     * Beware on first load, all resources are brought into the cache.
     * You want to run this in cached runs only!
     * <p>
     * Will not load if {@link #RESOURCE_CACHE_CHUNK_SIZE} is <= 0.
     *
     * @param loadAll explicitly overload cache size and actually load everything from database
     */
    public void preLoadResources(boolean loadAll) {
        // Accepts every resource, so loading stops only at the chunk or cache-size limits.
        loadAllResources((x) -> true, loadAll);
    }

    /**
     * Load as many resources as the database can deliver, but cache can hold.
     * <p>
     * Beware on first load, all resources are brought into the cache.
     * You want to run this in cached runs only!
     * <p>
     * Will not load if {@link #RESOURCE_CACHE_CHUNK_SIZE} is <= 0.
     *
     * @param include specify predicate test on read resources to decide if they are cached during load
     * @param loadAll explicitly overload cache size and actually load everything from database
     */
    public void loadAllResources(Predicate<R> include, boolean loadAll) {
        // The chunk size is the maximum number of resources requested per database call.
        int chunkSize = propertyUtils.getInt(RESOURCE_CACHE_CHUNK_SIZE, 10000);
        if (chunkSize <= 0) {
            log.log(Level.INFO, "loadAllResources.ignored");
            return;
        }
        log.log(Level.INFO, "loadAllResources.start");
        long t = System.currentTimeMillis();
        // from starts null and until at the epoch, so the first step reads from time 0, because
        // null never equals a Date.
        Date from = null;
        Date until = new Date(0);
        int limit;
        do {
            // Catch special case where range of resources stick to same timestamp
            // i.e. more than chunksize share the same lastChanged
            if (Objects.equals(from, until)) {
                // yes, modify till, just slightly
                from = new Date(until.getTime() + 1);
            } else {
                from = until;
            }
            // Bounded caches are only filled to 75% of their limit. With a limit of 20000, 12000
            // entries and a chunk of 10000, this gives min(10000, 15000 - 12000) = 3000.
            if (loadAll || cache.unlimitedCache()) {
                limit = chunkSize;
            } else {
                // i.e. never load up to max cache size at a time - but wait for cache to clean up
                limit = Math.min(chunkSize, (int) ((cache.getSizeLimit() * 0.75) - cache.size()));
            }
            // A limit of 0 or less means the cache is already at or above 75% full, so the load
            // ends without a query.
            if (limit > 0) {
                // until becomes the newest modified timestamp in the chunk and is the next step's
                // start; an empty chunk yields null and ends the loop.
                until = database
                        .getResourcesAsStream(new ResourceFilter.DateResourceFilter(from),
                                limit, null, null, null
                        ).peek(r -> {
                            if (include.test(r)) {
                                cache(r, false);
                            }
                        })
                        .map(r -> r.getVersion().getModified())
                        .max(Date::compareTo)
                        .orElse(null);
            } else {
                until = null;
            }
            log.log(Level.INFO,
                    String.format("loadAllResources.step, from=%d, until=%d, size=%d, duration=%d",
                            from.getTime(),
                            until != null ? until.getTime() : -1,
                            cache.size(),
                            System.currentTimeMillis() - t));
        } while (until != null && limit == chunkSize);
        // When the loop ended with a full chunk limit, the database ran out of resources, so the
        // group cache is marked as covering everything from time 0.
        if (rgroupMap != null && limit == chunkSize) {
            rgroupMap.setEarliestTimestamp(0, rgroupMap.getLastCleanup());
        }
        log.log(Level.INFO,
                String.format("loadAllResources.done, size=%d, duration=%d",
                        cache.size(),
                        System.currentTimeMillis() - t));
    }

    /**
     * Caching comes before publishing, so local reads see the new version before other instances
     * are told.
     */
    private void handleResourceMutation(R r) {
        cache(r, true);
        metricMessagesSend.increment();
        // Number of publish retries depends on whether the database monitor also synchronizes
        if (syncThroughMessagingServiceDryRun) {
            // With messaging dry-run on, neither monitor lets topic messages trigger handling on
            // their own, so a single-limit publish is used.
            Retry.executeWithLimit(() -> {
                resourceTopic.publish(ResourceIdentifier.from(r));
            }, Retry.DEFAULT_WAIT, 1);
        } else if (syncThroughDatabaseMonitor && !syncThroughDatabaseMonitorDryRun) {
            // assume a few retries are plenty. If the database monitor fails, no resources will be synchronized anyway
            Retry.executeWithLimit(() -> {
                resourceTopic.publish(ResourceIdentifier.from(r));
            }, Retry.DEFAULT_WAIT, 5);
        } else {
            // this can have a hanging forever consequence if the message service fails
            Retry.executeForever(() -> {
                resourceTopic.publish(ResourceIdentifier.from(r));
            }, Retry.DEFAULT_WAIT);
        }
    }

    @Override
    public void setUseHistoryInResourceStream(boolean useHistoryInResourceStream) {
        this.database.setUseHistoryInResourceStream(useHistoryInResourceStream);
    }

    @Override
    public String getResourceTypeId() {
        return database.getResourceTypeId();
    }

    /**
     * Set cache size number of elements in cache. Note, this is not calculated precisely from memory size, so set this
     * to a very generous number.
     *
     * @param cacheSize         0=disable, <0=unlimited
     * @param expireAfterAccess period of time to expire cached resources. If null cache is bounded to LRU. However,
     *                          endless cache is still endless.
     */
    public void setCacheSize(int cacheSize, Duration expireAfterAccess) {
        // scale cache
        int mySize;
        // Only positive sizes are scaled, so 0 (disabled) and negative (unlimited) keep their
        // meaning. For example, 1000 with a scale factor of 1.5 gives 1500; the cast truncates
        // fractions.
        if (cacheSize > 0) {
            mySize = (int) (cacheSize * propertyUtils.getCacheSizeScaleFactor());
        } else {
            mySize = cacheSize;
        }
        cache.setSizeLimit(mySize, expireAfterAccess);
    }

    public void clearCache() {
        // Only the per-resource cache is cleared; source indexes and the group cache keep their
        // entries.
        cache.clear();
    }

    @Override
    public void setListener(ResourceUpdateListener<R> listener) {
        // Replaces any earlier listener; only one is kept.
        listeners = Collections.singletonList(listener);
    }

    protected ResourceBySourceStorageCache<R> getBySourceCache(Class<? extends AbstractResource> sourceType) {
        // Creates a by-source cache on first use for a type, backed by the same database.
        ResourceBySourceStorageCache<R> c = cachesBySource.get(sourceType);
        if (c == null) {
            c = new ResourceBySourceStorageCache<>(database, sourceType);
            cachesBySource.put(sourceType, c);
        }
        return c;
    }

    public void setCacheBySourceSize(Class<? extends AbstractResource> sourceType, int cacheSize) {
        // Only source types listed by getCacheBySources can be resized. Others are ignored, with a
        // warning for size 0 and a severe log otherwise.
        if (!getCacheBySources().containsKey(sourceType)) {
            log.log(cacheSize == 0 ? Level.WARNING : Level.SEVERE,
                    "setCacheBySourceSize for non-cached sourceType size=" + cacheSize + " sourceType=" + sourceType);
        } else {
            ResourceBySourceStorageCache<R> bySource = getBySourceCache(sourceType);
            bySource.setCacheBySourceSize(cacheSize);
        }
    }

    @Override
    public VersionController getVersionController() {
        return database.getVersionController();
    }

    @Override
    public R updateResource(R r, VersionModifier vm, boolean unmarked) throws StorageException {
        // On a VersionException the cached copy under the caller's id is dropped, so the next read
        // reloads from the database; other StorageExceptions leave the cache as it was.
        try {
            r = database.updateResource(r, vm, unmarked);
            handleResourceMutation(r);
            return r;
        } catch (VersionException ex) {
            //sanitize
            cache.invalidate(r.getId());
            throw ex;
        }
    }

    @Override
    public R createResource(R r, VersionModifier vm, boolean unmarked) throws StorageException {
        // Failures propagate without touching the cache.
        r = database.createResource(r, vm, unmarked);
        handleResourceMutation(r);
        return r;
    }

    @Override
    public ResourceTransactionResult<R> transaction(ResourceTransaction<R> transaction) throws StorageException {
        try {

            ResourceTransactionResult<R> completed = database.transaction(transaction);
            // Every resource the transaction updated gets the same re-cache and publish as a
            // single update.
            completed.getUpdates().stream().map(completed::getUpdated).forEach(this::handleResourceMutation);
            return completed;
        } catch (VersionException ex) {
            // sanitize
            transaction.getSteps().stream().forEach((step) -> {
                cache.invalidate(step.getResource().getId());
            });
            throw ex;
        }
    }

    /**
     * Cache and handle side effects.
     *
     * @param r               resource to cache
     * @param resourceChanged indicates if resource is re-cached because a change is committed to the database
     */
    protected void cache(R r, boolean resourceChanged) {
        // A disabled cache skips the side effects too, so source indexes and the group cache are
        // not fed.
        if (cache.isDisabled()) {
            return;
        }

        // The callback receives the entry being replaced, which lets the side effects compare old
        // and new source ids.
        cache.update(r, (prev) -> {

            handleSideEffectsOnUpdate(r, prev, resourceChanged);

        });

    }

    private void handleSideEffectsOnUpdate(R r, R prev, boolean resourceChanged) {
        // The group cache is updated before the source indexes.
        if (useResourceGroupCache) {
            updateCachedFilteredResource(r, resourceChanged);
        }

        if (r instanceof ResourceBySource) {

            // Runs once per configured source type; true marks a type whose source ids may change.
            for (Map.Entry<Class<? extends AbstractResource>, Boolean> sourceTypeEntry : getCacheBySources().entrySet()) {
                Class<? extends AbstractResource> sourceType = sourceTypeEntry.getKey();
                boolean sourceChangable = sourceTypeEntry.getValue();
                String newId = ((ResourceBySource) r).getSourceId(sourceType);

                // If we're overwriting a resource.
                if (prev != null) {
                    String prevId = ((ResourceBySource) prev).getSourceId(sourceType);

                    // Clear from cache
                    // If source is changed or removed.
                    if (prevId != null && !Objects.equals(prevId, newId)) {
                        clearBySource(sourceType, prevId, r.getId());
                    }

                } else if (resourceChanged && sourceChangable) {
                    // Clear all resource by source Id relation, by ID
                    // This is to account for rare cases of id re-mapping in source tables
                    clearBySourceById(sourceType, newId);
                }

                // A null source id adds no link for that type.
                if (newId != null) {
                    cacheBySource(sourceType, newId, r.getId());
                }
            }
        }
    }

    protected Map<Class<? extends AbstractResource>, Boolean> getCacheBySources() {
        // Empty by default, so source indexing, the refresh branches in handleUpdatedResource and
        // source-cached lookups stay unused unless a subclass lists types.
        return Collections.emptyMap();
    }

    protected void cacheBySource(Class<? extends AbstractResource> sourceType, String sourceId, String id) {
        ResourceBySourceStorageCache<R> bySource = getBySourceCache(sourceType);
        bySource.cacheBySource(sourceId, id);
    }

    protected void clearBySource(Class<? extends AbstractResource> sourceType, String sourceId, String id) {
        ResourceBySourceStorageCache<R> bySource = getBySourceCache(sourceType);
        bySource.clearBySource(sourceId, id);
    }

    protected void clearBySourceById(Class<? extends AbstractResource> sourceType, String id) {
        ResourceBySourceStorageCache<R> bySource = getBySourceCache(sourceType);
        bySource.clearById(id);
    }

    protected void refreshResourceGroupCacheFilter(VersionResourceId vr) {
        // Only records the change when the group cache is enabled, and always as a changed
        // resource.
        if (useResourceGroupCache) {
            refreshResourceGroupCacheFilter(vr, true);
        }
    }

    protected void uncache(String id) {
        cache.invalidate(id);
    }

    protected R getCached(String id) {
        // An entry whose version isNull is dropped. The second lookup has no loader, so a miss
        // returns null instead of reading the database.
        R r = cache.get(id);
        // drop cached entries without a version
        if (r != null && r.getVersion().isNull()) {
            uncache(id);
        }
        // plain lookup without loader
        return cache.get(id);
    }

    @Override
    public R getResource(String id, ResourceBranchFilter branch) {

        // On a miss, the loader reads the database and runs the side effects as a first sighting:
        // no previous copy and no committed change.
        return cache.get(id, () -> {
            R r = database.getResource(id, branch);
            if (r != null && !cache.isDisabled()) {
                handleSideEffectsOnUpdate(r, null, false);
            }
            return r;
        });

    }

    /**
     * Does nothing while the cache is disabled. Passing the old copy lets the side effects unlink
     * source ids that changed since it was cached.
     */
    public void refreshResource(R prev, ResourceBranchFilter branch) {
        if (cache.isDisabled()) {
            return;
        }
        String id = prev.getId();
        cache.invalidate(id);
        cache.get(id, () -> {
            R r = database.getResource(id, branch);
            if (r != null) {
                handleSideEffectsOnUpdate(r, prev, true);
            }
            return r;
        });
    }

    /**
     * With no old copy, changeable source types go through clearById instead of comparing source
     * ids.
     */
    public void refreshResource(String id, ResourceBranchFilter branch) {
        if (cache.isDisabled()) {
            return;
        }
        cache.invalidate(id);
        cache.get(id, () -> {
            R r = database.getResource(id, branch);
            if (r != null) {
                handleSideEffectsOnUpdate(r, null, true);
            }
            return r;
        });
    }

    @Override
    public Set<String> getResourceIdsBySourceId(Class<? extends AbstractResource> sourceType, String sourceId,
            ResourceBranchFilter branch) {

        // Always goes through a by-source cache, creating one even for types absent from
        // getCacheBySources.
        ResourceBySourceStorageCache<R> bySource = getBySourceCache(sourceType);

        return bySource.getResourceIdsBySourceId(sourceId, branch);
    }

    @Override
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId,
            ResourceBranchFilter branch) {
        // When the source id relation is not invalidated for each change made to any of its resources
        // it may be outdated when the resources are loaded by the source id (if cached)

        Set<String> ids;
        // Only types listed by getCacheBySources are answered from the index; others ask the
        // database for ids.
        if (getCacheBySources().containsKey(sourceType)) {
            ResourceBySourceStorageCache<R> bySource = getBySourceCache(sourceType);
            ids = bySource.getResourceIdsBySourceId(sourceId, branch);
        } else {
            // not caching this one
            ids = database.getResourceIdsBySourceId(sourceType, sourceId, branch);
        }
        // A resource is kept unless deleted resources are excluded, the branch does not include
        // deleted ones and the resource is marked deleted.
        return ids.stream()
                .map(id -> getResource(id, branch))
                // can possibly return null if cache is currently refreshing
                .filter(Objects::nonNull)
                // caching could have cached deleted resources
                .filter((r)
                        -> !isDeletedExcluded()
                || branch.getIncludeDeleted()
                || !r.getVersion().isDeleted())
                .collect(Collectors.toList());
    }

    @Override
    public List<R> getResources(Date since, int limit, ResourceFilter.PropertyResourceFilter propertyFilter) {
        // propertyFilter is ignored; ids come from the database and each resource is resolved
        // through the cache on the trunk branch.
        List<R> result = new LinkedList<>();

        List<String> ids = getResourceIds(since, limit);
        for (String id : ids) {
            R r = getResource(id, ResourceBranchFilter.trunk);
            if (r != null) {
                result.add(r);
            }
        }

        return result;
    }

    protected void updateCachedFilteredResource(R r, boolean resourceChanged) {
        // A null filter admits every resource to the group cache.
        if (resourceGroupCacheFilter == null || resourceGroupCacheFilter.test(r)) {
            refreshResourceGroupCacheFilter(VersionResourceId.fromResource(r), resourceChanged);
        }
    }

    protected void refreshResourceGroupCacheFilter(VersionResourceId r, boolean resourceChanged) {
        // Nothing happens until useResourceGroupCache has created the map.
        if (rgroupMap != null) {
            rgroupMap.addResource(r, resourceChanged);
        }
    }

    /**
     * Worked case with earliest timestamp 70000, ttl 60000 and now 100000, so the ttl window
     * starts at 40000. Since 80000 uses the map directly. Since 50000 reads ids from the database
     * under the lock and lowers the earliest timestamp to 50000. Since 30000 is logged, the
     * filter's actual date is set to 70000, and the map is still queried with 30000. A ttl of 0 or
     * less puts every request inside the ttl window.
     */
    protected List<R> getResourceStreamCached(ResourceFilter.DateResourceFilter dateFilter, int limit, ResourceFilter.ResourceGroupFilter resourceGroupFilter) {
        Date since = dateFilter.getDate();
        // indicate if within current window perceived by cached filters
        boolean withinCurrentWindow = rgroupMap.getEarliestTimestamp() <= since.getTime();
        // indicate if within ttl window
        long ttlWindow = new Date().getTime() - rgroupMap.getTimeToLive();
        boolean withinTTLWindow = rgroupMap.getTimeToLive() <= 0
                || ttlWindow <= since.getTime();
        // keep previous timestamp of cache expiration
        long lastCleanup = rgroupMap.getLastCleanup();

        if (!withinCurrentWindow) {
            if (withinTTLWindow) {
                rgroupMapLock.lock();
                try {
                    // re-check
                    if (since.getTime() < rgroupMap.getEarliestTimestamp()) {
                        // get from database
                        List<String> ids = getResourceIds(since, limit);
                        List<R> list = getResourcesByIds(ids, resourceGroupFilter);
                        // remember last timestamp
                        rgroupMap.setEarliestTimestamp(since.getTime(), lastCleanup);
                        return list;
                    }
                } finally {
                    rgroupMapLock.unlock();
                }
            } else {
                // request too far back in time - adjust the actual date
                log.log(Level.WARNING,
                        "rejects request outside ttl window, request=" + since.getTime() + ", ttl=" + ttlWindow);
                dateFilter.setActual(new Date(rgroupMap.getEarliestTimestamp()));
            }
        }
        // fast lookup in map
        List<String> ids = rgroupMap.getResourceIds(resourceGroupFilter, since.getTime());
        return getResourcesByIds(ids, resourceGroupFilter);
    }

    private List<R> getResourcesByIds(List<String> ids, ResourceFilter.ResourceGroupFilter resourceGroupFilter) {
        // Resolves ids through the cache on trunk and drops missing resources and those whose
        // groups fail the filter.
        return ids.stream()
                .map((id) -> getResource(id, ResourceBranchFilter.trunk))
                .filter(Objects::nonNull)
                .filter((r) -> ResourceGroupUtil.filterAcceptsResources(r, resourceGroupFilter.getGroups()))
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getResourceIds(Date since, int limit) {
        return database.getResourceIds(since, limit);
    }

    @Override
    public List<R> getResources(LocalDate from, LocalDate to) {
        // Null source type and source id are passed on to the database to select by date range
        // alone.
        return getResourcesBySource(null, null, from, to, ResourceBranchFilter.trunk);
    }

    @Override
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from,
            LocalDate to, ResourceBranchFilter branch) {
        List<R> list = database.getResourcesBySource(sourceType, sourceId, from, to, branch);
        // cache loaded resources
        list.forEach((r) -> cache(r, false));
        return list;
    }

    @Override
    public boolean isHistoryEnabled() {
        return database.isHistoryEnabled();
    }

    @Override
    public boolean isDeletedExcluded() {
        return database.isDeletedExcluded();
    }

    @Override
    public List<R> getResourceHistory(String id) {
        return database.getResourceHistory(id);
    }

    @Override
    public void cleanupHistory(Date until) {
        database.cleanupHistory(until);
    }

    @Override
    public Version getResourceVersionBySource(String resourceId) {
        return database.getResourceVersionBySource(resourceId);
    }

    @Override
    public boolean removeResource(String resourceId) {
        return database.removeResource(resourceId);
    }

    @Override
    public List<R> getResourceHistoryBySource(Class<? extends AbstractResource> sourceType, String sourceId,
            ResourceBranchFilter branch) {
        return database.getResourceHistoryBySource(sourceType, sourceId, branch);
    }

    @Override
    public List<R> getResourceHistoryBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from,
            LocalDate to, ResourceBranchFilter branch) {
        return database.getResourceHistoryBySource(sourceType, sourceId, from, to, branch);
    }

    @Override
    public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String property) {
        return database.registerPropertyResourceFilter(property);
    }

    @Override
    public Stream<R> getResourcesAsStream(ResourceFilter.DateResourceFilter from, int limit,
            ResourceFilter.PropertyResourceFilter propertyFilter,
            ResourceFilter.ResourceGroupFilter resourceGroupFilter,
            ResourceFilter.ResourceIdFilter resourceIdFilter) {
        // Imperfect detection of filter use when no resources are actually filtered out.
        boolean filterResources = (resourceGroupFilter != null
                && resourceGroupFilter.shouldFilter())
                || (resourceIdFilter != null
                && resourceIdFilter.shouldFilter());

        // The group-cache route needs the flag on, some filter active and no property filter.
        if (useResourceGroupCache && filterResources
                && propertyFilter == null) {
            return getResourceStreamCached(from, limit, resourceGroupFilter).stream();
        } else if (limit > 0 && propertyFilter == null && !filterResources) {
            return getResources(from.getDate(), limit, null).stream();
        } else {
            // slow scan
            return database.getResourcesAsStream(from, limit, propertyFilter, resourceGroupFilter, resourceIdFilter);
        }
    }

    @Override
    public void markResourceProcessed(R r) {
        database.markResourceProcessed(r);
    }

    @Override
    public List<R> getUnprocessedResources() {
        return database.getUnprocessedResources();
    }

    @Override
    public void closeConnection() {
        // nothing to close
    }

    @Override
    public void deleteResourceHistory(String id) {
        database.deleteResourceHistory(id);
    }

    @Override
    public void checkVersion(VersionModifier vm, R prev) {
        // Same rule as updateResource: a version conflict drops the cached copy of prev before the
        // exception propagates.
        try {
            database.checkVersion(vm, prev);
        } catch (VersionException ex) {
            //sanitize
            cache.invalidate(prev.getId());
            throw ex;
        }
    }
}
