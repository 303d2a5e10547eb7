/*
 * Provides the shared machinery for versioned resource services: writes are collected into a
 * ResourceTransaction, passed through pre-update rules, committed to storage in one call, and each
 * committed change is published as an update event through a retrying task processor. activate
 * must run before any write or event, because it sets the storage, the property service, the
 * tenant id and the task processor. activate also registers a storage listener that turns storage
 * change notifications into cache refresh events. After an update event runs, property updates
 * that listeners left on the event are written straight back to storage and announced as a
 * refresh. Reads go to storage, and branch matching is done on the copy returned for the trunk
 * filter.
 */
package dk.jalrolix.dispatch.resource;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import dk.jalrolix.dispatch.basis.MonitorableService;
import dk.jalrolix.dispatch.basis.PreloadableService;
import dk.jalrolix.dispatch.basis.TenantJobProvider;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.database.ResourceTransactionResult;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.database.StorageException;
import dk.jalrolix.dispatch.management.jobs.TenantJobDescription;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.util.ExponentialWait;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TaskProcessor;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.ResourceUpdateEvent;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionModifierFactory;
import dk.jalrolix.dispatch.version.VersionResourceId;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Generic abstract base class for resource services that handles interfacing with database and caching.
 *
 * @param <R> Managed resource type for this service.
 */
public abstract class AbstractResourceService<R extends AbstractResource> implements
    ResourceService<R>, ResourceByDateService<R>, ResourceBySourceService<R>, MonitorableService, PreloadableService, TenantJobProvider {

    protected final Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Overwritten on every getStatus call, so it only reflects the most recent status check;
     * isHealthy() calls getStatus just before reading it.
     */
    private boolean isHealthy = true;

    /**
     * Carries both update events and cache refresh events to listeners, and is what
     * resourceUpdated() hands out.
     */
    protected final DefaultResourceEventStream<R> resourceUpdated = new DefaultResourceEventStream<>(false);
    
    /**
     * Starts at the epoch, so status reports show that time until storage has been found available
     * at least once.
     */
    private Date lastSeenAvailable = new Date(0); 
    /**
     * Null until activate runs, so events can only be raised after activation.
     */
    private TaskProcessor taskProcessor;

    protected String tenantId;

    protected ResourcesStorageInterface<R> storage;
    protected PropertyService propertyService;

    /**
     * Emptiness of this list is what isPreloaded reports, and preload clears it whether its tasks
     * succeeded, failed or were skipped.
     */
    private final List<Runnable> preloadTasks = new LinkedList<>();
    private final List<Consumer<String>> preloadedListeners = new LinkedList<>();

    private final List<ResourceEventRule> eventRules = new LinkedList<>();
    private final List<PreResourceUpdateRule<R>> preUpdateRules = new LinkedList<>();

    @Override
    public VersionModifierFactory<R> getVersionModifierFactory() {
        // A new factory is built on every call, so modifiers from separate calls share no factory
        // state.
        return new DefaultVersionModifierFactory<>("server");
    }
    
    public void addPreloadTask(Runnable task) {
        preloadTasks.add(task);
    }

    /**
     * The try wraps the whole forEach, so the first task that throws stops the rest; the list is
     * still cleared and listeners still notified, so isPreloaded turns true after a skip or a
     * failure too.
     */
    @Override
    public void preload(boolean skip) {
        if(skip) {
            log.info("Preload skipped");
        }
        else {
            try {
                preloadTasks.forEach(Runnable::run);
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Could not complete preload tasks", ex);
            }
        }
        preloadTasks.clear();
        // Listeners are kept after notification, so a second preload call notifies them again with
        // the same "preloaded" message.
        preloadedListeners.forEach((c) -> c.accept("preloaded"));
    }

    @Override
    public boolean isPreloaded() {
        // Also true before any task has been added.
        return preloadTasks.isEmpty();
    }

    @Override
    public void addPreloadedListener(Consumer<String> listener) {
        preloadedListeners.add(listener);
    }
    
    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void addPreUpdateRule(PreResourceUpdateRule<R> updateRule) {
        preUpdateRules.add(updateRule);
    }

    /**
     * Resets isHealthy to true on each call and lowers it if storage reports unhealthy; a
     * JSONException makes the method return null instead of a partial status object.
     */
    @Override
    public JSONObject getStatus() {
        isHealthy = true;
        JSONObject status = new JSONObject();
        try {
            JSONObject storageStatus = getStorageStatus();
            status.put("storage", storageStatus);
            if(! storageStatus.getBoolean("healthy")) {
                isHealthy = false;
            }
            status.put("isPreloaded", isPreloaded());
        }
        catch(JSONException e) {
            status = null;
            isHealthy = false;
        }
        
        return status;
    }
    
    /**
     * Storage counts as available when at least one resource id can be read from one millisecond
     * before the current version's modified time, with a limit of one; version id 0 counts as
     * available even with no ids. Example: a version modified at 10:00:00.000 gives a query since
     * 09:59:59.999.
     */
    private JSONObject getStorageStatus() throws JSONException {
        JSONObject storageStatus = new JSONObject();
        storageStatus.put("healthy", true);
        
        // Read outside the try, so an exception here leaves getStatus uncaught; isHealthy() turns
        // it into false.
        Version currentVersion = storage.getVersionController().getCurrentVersion();
        storageStatus.put("latestVersion", versionToJson(currentVersion));
        
        try {
            List<String> recentResourceIds = storage.getResourceIds(new Date(currentVersion.getModified().getTime() - 1), 1);
            boolean available = recentResourceIds.size() > 0 || currentVersion.getId() == 0;
            storageStatus.put("available", available);
            if(! available) {
                storageStatus.put("healthy", false);
            }
            else {
                lastSeenAvailable = new Date();
            }
        }
        catch(Exception e) {
            storageStatus.put("available", false);
            storageStatus.put("healthy", false);
            storageStatus.put("lastErrorMessage", e.getMessage());
        }
        
        storageStatus.put("lastSeenAvailable", lastSeenAvailable);
        
        return storageStatus;
    }
    
    private JSONObject versionToJson(Version currentVersion) throws JSONException {
        JSONObject versionDetails = new JSONObject();
        versionDetails.put("id", currentVersion.getId());
        versionDetails.put("modified", currentVersion.getModified());
        return versionDetails;
    }
    
    @Override
    public boolean isHealthy() {
        // getStatus is called for its side effect on isHealthy; the returned object is not needed
        // here.
        try {
            getStatus();
            // A healthy storage still reports unhealthy until preload has run.
            return isHealthy && isPreloaded();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public ResourceEventStream<R> resourceUpdated() {
        return resourceUpdated;
    }

    @Override
    public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String property) {
        return storage.registerPropertyResourceFilter(property);
    }

    /**
     * Must run before writes or event raising; storage is checked explicitly, and propertyService
     * is dereferenced at once, so a null there also fails.
     */
    public void activate(ResourcesStorageInterface<R> storage, PropertyService propertyService) {
        Preconditions.checkNotNull(storage, "storage");
        this.storage = storage;
        this.propertyService = propertyService;
        tenantId = propertyService.getTenantId();

        PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
        ExponentialWait waitStrategy;
        // Retry waits for failed event tasks come from environment properties, with 10 and 3600000
        // passed as the defaults.
        waitStrategy = new ExponentialWait(
            propertyUtils.getInt("dk.jalrolix.dispatch.resource.retrywaitmultiplier", 10),
            propertyUtils.getInt("dk.jalrolix.dispatch.resource.retrywaitmax", 3600000)
        );
        // The task processor is tied to the tenant and named after the concrete subclass.
        taskProcessor = new TaskProcessor(waitStrategy, propertyService.getTenantId(),
            "taskProcessor." + this.getClass().getSimpleName());
        // Storage change notifications are turned into cache refresh events on the task processor,
        // so they are not published on the caller's thread. Set once the task processor exists: a
        // change from another server can arrive at once.
        this.storage.setListener(this::raiseRefreshEvent);

        try {
            // Wrapped so a failure while reading the version for the log line does not undo
            // activation; storage and listener are already in place.
            log.info("Resource service activated: " + storage.getResourceTypeId() + ". Version number: " + storage.getVersionController().getCurrentVersion());
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rules and the task processor are stopped and the listener detached before a caching storage
     * is deactivated.
     */
    public void deactivate() {
        shutdown();
        dispose();
    }

    protected void shutdown() {
        eventRules.forEach(ResourceEventRule::shutdown);

        taskProcessor.shutdown();
        // Detaches this service so storage change notifications no longer reach raiseRefreshEvent.
        storage.setListener(null);
    }

    protected void dispose() {
        // Only a ResourceStorageCache needs deactivation; other storage types are left as they
        // are.
        if (storage instanceof ResourceStorageCache) {
            ((ResourceStorageCache) storage).deactivate();
        }
    }
    
    @Override
    public Collection<TenantJobDescription> getTenantJobs() {
        // A single job is offered per service, built for this resource type.
        return List.of(new ProcessUnprocessedJobDescription(storage.getResourceTypeId(), this, propertyService));
    }
    
    /**
     * Each resource storage reports as unprocessed is re-raised as an update event after
     * initialDelay, with its predecessor looked up from history; the event's success action then
     * marks it processed.
     */
    protected void startProcessingUnprocessedResources(long initialDelay) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        for(R r : storage.getUnprocessedResources()) {
            log.warning("Unprocessed resource unprocessedResource=" +r.getId()+ " rescheduled for reprocessing in delay=" + initialDelay + " milliseconds");
            processDelayed(r, initialDelay);
        }
        log.info("Scanning for unprocessed resources done in " + stopwatch.stop() + " time=" + stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    @Override
    public Version getCurrentVersion() {
        return storage.getVersionController().getCurrentVersion();
    }

    /**
     * For each distinct resource id, in step order, the pre-update rules run once against the
     * transaction's previous and latest update; if they return properties, those are merged into
     * the update, which replaces the last step for that id with its version unchanged. Storage
     * then commits every step in one call, and one update event per updated id is raised with no
     * delay.
     */
    protected void doTranaction(ResourceTransaction<R> transaction) throws StorageException {
        for(String id : transaction
            .getSteps()
            .stream()
            .map(ResourceTransaction.Step::getResource)
            .map(AbstractResource::getId)
            .distinct()
            .toList()) {
            R prev = transaction.getPrev(id);
            R update = transaction.getUpdate(id);
            Map<String, String> preproperties = applyUpdateRule(prev, update, transaction);
            // An empty rule result means no rule asked for changes, so the step is left untouched.
            if(!preproperties.isEmpty()) {
                R preupdate = getResourceUpdateInstance(
                    update,
                    ResourceUtil.mergeProperties(update.getProperties(), preproperties),
                    update.getVersion()
                );
                transaction.replaceLastUpdate(preupdate);
            }
        }
        // A StorageException propagates to the caller before any event is raised, so listeners
        // never hear of a change that was not stored.
        ResourceTransactionResult<R> completed = storage.transaction(transaction);
        for(String id : completed.getUpdates()) {
            // Events carry the stored instance from the result and the previous state held by the
            // transaction.
            raiseUpdatedEvent(completed.getUpdated(id), transaction.getPrev(id), 0, transaction);
        }
    }

    /**
     * Used for reprocessing, where no transaction exists, so the event has no transaction
     * attached.
     */
    protected void raiseUpdatedEvent(R updated, R prev, long delay) {
        raiseUpdatedEvent(updated, prev, delay, null);
    }

    /**
     * The event is queued on the task processor, not published on the caller's thread. It runs
     * only while no newer version of the resource exists on the same branch; if one does, the
     * resource is still marked processed, so it is not reprocessed as unprocessed. Property
     * updates that listeners put on the event are written back afterwards through
     * refreshResourceProperties.
     */
    protected void raiseUpdatedEvent(R updated, R prev, long delay, ResourceTransaction<R> transaction) {

        ResourceUpdateEvent<R> event = new ResourceUpdateEvent<>(prev, updated, transaction);
        taskProcessor
            .buildTask()
            .withPrecondition(() -> // Check if another version exist before processing
                ! updated.getVersion().isBefore(this.getResource(
                    updated.getId(),
                    updated.getVersion().getBranch()
                ).getVersion())
            )
            .withPrimaryAction(() -> resourceUpdated.publishUpdate(this, event))
            .withSucessAction(() -> storage.markResourceProcessed(updated))
            .withFinallyAction(() -> {
                // The write-back uses a modifier based on the updated version; an empty map skips
                // the storage call.
                Map<String, String> updates = event.getPropertyUpdates();
                if (!updates.isEmpty()) {
                    refreshResourceProperties(
                        updated.getId(), 
                        updates,
                        this.getVersionModifierFactory().getVersionModifier(updated,updated.getVersion())
                    );
                }
            })
            .withWarningMessage("Failed to raise update event for " + updated.getId())
            .withPreconditionReason("Newer version exists for resource=" +updated.getId()+", version=" +updated.getVersion().getId())
            .withInitialDelay(delay)
            .runSuccessActionWhenPreconditionNoLongerSatisfied()
            .execute();
    }

    /**
     * The precondition always holds and the success and finally actions do nothing, so the task
     * only publishes a cache refresh for the given id and version; it is both the storage listener
     * and the follow-up to refreshResourceProperties.
     */
    protected void raiseRefreshEvent(VersionResourceId vr) {
        taskProcessor
            .buildTask()
            .withPrecondition(() -> true)
            .withPrimaryAction(() -> resourceUpdated.publishCacheRefresh(this, vr))
            .withSucessAction(() -> {})
            .withFinallyAction(() -> {})
            .withWarningMessage("Failed to raise refresh event for " + vr.resourceId())
            .execute();
    }


    @Override
    public void setResource(R r, VersionModifier vm) {
        // A single resource goes through the same one-transaction path as a batch.
        setResources(List.of(ResourceUpdate.getResourceUpdate(r, vm)));
    }

    /**
     * All updates become steps of one transaction committed in a single storage call. A
     * StorageException is logged and not rethrown, whereas an unchecked VersionException from a
     * step, such as creating with a positive last version id, escapes to the caller.
     */
    @Override
    public final void setResources(List<ResourceUpdate<R>> resources) {
        try {
            ResourceTransaction<R> transaction = new ResourceTransaction<>();
            resources.forEach(ru -> {
                switch(ru.getType()) {
                    case Delete:
                        deleteResource(ru.getId(), ru.getPropertyUpdateMap(), ru.getVersionModifier(), transaction);
                        break;
                    case Full:
                        updateResource(ru.getResource(), ru.getVersionModifier(), transaction);
                        break;
                    case Property:
                        addResourceProperties(ru.getId(), ru.getPropertyUpdateMap(), ru.getVersionModifier(), transaction);
                        break;
                }
            });
            doTranaction(transaction);
        } catch (StorageException e) {
            String msg = String.format(
                "Could not update resources, sourceType=%s, ids=[%s], versions=[%s]",
                resources.get(0).getClass().getSimpleName(),
                resources.stream().map(ResourceUpdate::getId)
                    .collect(Collectors.joining(",")),
                resources.stream().map(ResourceUpdate::getVersionModifier)
                    .map(VersionModifier::getLastVersionId)
                    .map(Object::toString)
                    .collect(Collectors.joining(","))
            );
            log.log(Level.SEVERE, msg , e);
        }
    }

    /**
     * Enabled rules that do not ignore the update run in registration order, and their maps are
     * merged so a later rule wins on a shared key. Example: rule A returns {x=1} and rule B
     * returns {x=2, y=3}, giving {x=2, y=3}; with no rules the result is empty.
     */
    protected Map<String, String> applyUpdateRule(R prev, R update, ResourceTransaction<R> transaction) {
        return preUpdateRules.stream()
            .filter(PreResourceUpdateRule::enabled)
            .filter(r -> ! r.ignoreRule(update))
            .map(prerule -> prerule.apply(prev, update, transaction))
            .reduce(new HashMap<>(), (merged, addition) -> {
                merged.putAll(addition);
                return merged;
            });
    }

    /**
     * Standalone form: builds its own transaction and logs a storage failure with the resource
     * class, id and last version id instead of throwing.
     */
    protected void updateResource(R r, VersionModifier vm) {
        try {
            ResourceTransaction<R> transaction = new ResourceTransaction<>();
            updateResource(r, vm, transaction);
            doTranaction(transaction);
        } catch (StorageException e) {
            String msg = String.format(
                "Could not update resource, sourceType=%s, id=%s, version=%d",
                r.getClass().getSimpleName(),
                r.getId(),
                vm.getLastVersionId()
            );
            log.log(Level.SEVERE, msg , e);
        }
    }

    /**
     * An existing resource on the trunk or on the modifier's branch is version-checked, then
     * replaced by a Modified copy whose properties merge the stored ones with the new ones. With
     * none found, the resource is created, which needs a last version id of zero or less.
     */
    protected void updateResource(R r, VersionModifier vm, ResourceTransaction<R> transaction) {
        // Always use trunk, branch override done at filtering point
        R prev = getResourceInStorage(r.getId(), vm.getBranch(), true);
        if(prev != null) {
            storage.checkVersion(vm, prev);
            R updated = getResourceUpdateInstance(
                r,
                ResourceUtil.mergeProperties(prev.getProperties(), r.getProperties()),
                Version.State.Modified, vm
            );
            transaction.add(updated, prev, vm, Version.State.Modified);
        } // create if no previous found
        else {
            // Example: a modifier with last version id 5 for a resource that does not exist is
            // rejected, while 0 or -1 allow creation.
            if( vm.getLastVersionId() > 0) {
                throw new VersionException("Version must be <= 0 upon creation");
            }
            R updated = getResourceUpdateInstance(r, Version.State.Created, vm);
            transaction.add(updated, null, vm, Version.State.Created);
        }
    }

    @Override
    public final void deleteResource(String id, VersionModifier vm) {
        deleteResource(id, null, vm);
    }

    /**
     * A null propertyUpdate keeps the stored properties unchanged in the Deleted version.
     */
    protected void deleteResource(String id, Map<String, String> propertyUpdate, VersionModifier vm) {
        ResourceTransaction<R> transaction = new ResourceTransaction<>();
        deleteResource(id, propertyUpdate, vm, transaction);
        try {
            doTranaction(transaction);            
        } catch (StorageException e) {
            String msg = String.format(
                "Could not delete resource, id=%s",
                id
            );
            log.log(Level.SEVERE, msg , e);
        }
    }
    /**
     * Only a resource on the modifier's own branch is found here, as the trunk is not included
     * implicitly; nothing found means nothing is added. On the trunk a Deleted version is written,
     * with properties merged when given; on another branch the tentative copy is rolled back
     * instead.
     */
    protected void deleteResource(String id, Map<String, String> propertyUpdate, VersionModifier vm, ResourceTransaction<R> transaction) {
        R prev = getResourceInStorage(id, vm.getBranch(), false);
        if(prev != null) {
            storage.checkVersion(vm, prev);
            if (vm.getBranch().isTrunk()) {
                if(propertyUpdate != null) {
                    R r = getResourceUpdateInstance(
                        prev,
                        ResourceUtil.mergeProperties(prev.getProperties(), propertyUpdate),
                        Version.State.Deleted,
                        vm
                    );
                    transaction.add(r, prev, vm, Version.State.Deleted);
                }
                else {
                    R r = getResourceUpdateInstance(prev, Version.State.Deleted, vm);
                    transaction.add(r, prev, vm, Version.State.Deleted);
                }
            }
            else {
                rollbackResource(prev, vm, transaction);
            }
        }
    }
    
    /**
     * Has no effect in this class.
     */
    @Override
    public void pullResource(String id, VersionModifier vm) {

    }

    /**
     * Storage is always read with the trunk filter, and the returned copy's branch decides the
     * result: with includeTrunk a trunk copy is accepted, otherwise only one whose branch id
     * equals the requested one. Because && binds tighter than ||, a branch-id match is accepted
     * even when includeTrunk is false.
     */
    protected R getResourceInStorage(String id, ResourceBranchFilter branch, boolean includeTrunk) {
        R r = storage.getResource(id, ResourceBranchFilter.trunk);
        if(r != null) {
            ResourceBranchFilter b = r.getVersion().getBranch();
            if(includeTrunk && b.isTrunk() || b.getBranchId().equals(branch.getBranchId())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Standalone form: commits the rollback in its own transaction and logs a storage failure.
     */
    protected void rollbackResource(R r, VersionModifier vm) {
        ResourceTransaction<R> transaction = new ResourceTransaction<>();
        rollbackResource(r, vm, transaction);
        try {
            doTranaction(transaction);
        } catch (StorageException e) {
            log.log(Level.SEVERE, "Failed to rollback resource", e);
        }
    }

    /**
     * Acts only on a resource that is not on the trunk. The tentative copy gets a Deleted step,
     * and if a trunk version exists the tentative instance, with its own properties and state, is
     * queued as an update in the same transaction, so its tentative property changes are kept.
     */
    protected void rollbackResource(R r, VersionModifier vm, ResourceTransaction<R> transaction) {
        if(!r.getVersion().getBranch().isTrunk()) {
            // Get last trunk version
            R lastComitted = getResourceInStorage(r.getId(), ResourceBranchFilter.trunk, true);
            // delete tenative
            R deleted = getResourceUpdateInstance(r, Version.State.Deleted, vm);
            transaction.add(deleted, r, vm, Version.State.Deleted);
            // update/create with last trunk state, maintain tenative update properties
            if(lastComitted != null) {
                R updated = getResourceUpdateInstance(r, r.getVersion().getState(), vm);
                updateResource(
                        updated,
                        getVersionModifierFactory().getVersionModifier(updated, updated.getVersion()),
                        transaction
                    );
            }
        }
    }

    /**
     * Reuses the model's own properties with a new version in the given state.
     */
    protected R getResourceUpdateInstance(R model, Version.State state, VersionModifier vm){
        return getResourceUpdateInstance(model, model.getProperties(), state, vm);
    }

    public R getResourceUpdateInstance(R model, Map<String,String> properties, Version.State state, VersionModifier vm) {
        // The version is built fresh from the modifier's new editor and the state, not taken from
        // the model.
        return getResourceUpdateInstance(model, properties, Version.getNullVersion(vm.getNewEditor(),state));
    }

    /**
     * Subclasses must return a new resource of their type built from the model with the given
     * properties and version.
     */
    public abstract R getResourceUpdateInstance(R model, Map<String,String> properties, Version version);

    @Override
    public final R getResource(String id) {
        return getResource(id, ResourceBranchFilter.trunk);
    }

    public final R getResource(String id, ResourceTransaction<R> transaction) {
        return getResource(id, transaction, ResourceBranchFilter.trunk);
    }

    /**
     * A pending update for the id in the transaction wins over storage, so reads inside a
     * transaction see its own uncommitted steps; the branch only matters for the storage read.
     */
    public final R getResource(String id, ResourceTransaction<R> transaction, ResourceBranchFilter branch) {
        if(transaction.getUpdate(id) != null) {
            return transaction.getUpdate(id);
        }

        return getResource(id, branch);
    }

    @Override
    public R getResource(String id, ResourceBranchFilter branch) {
        // Includes the trunk copy, so a plain read returns the trunk version when that is what
        // storage holds.
        return getResourceInStorage(id, branch, true);
    }

    /**
     * A pending update from the transaction gets a new modifier derived from it and from the given
     * modifier, keeping its tentative flag; otherwise the resource is read with tentative versions
     * included and paired with the given modifier.
     */
    public ResourceUpdate<R> getResource(String visitId, VersionModifier modifier, ResourceTransaction<R> transaction) {
        return Optional.ofNullable(transaction.getUpdate(visitId))
            .map((r) -> ResourceUpdate.getResourceUpdate(
                r,
                this.getVersionModifierFactory().getVersionModifier(r,modifier,r.getVersion().isTentative())
            ))
            .orElseGet(() -> ResourceUpdate.getResourceUpdate(getResource(visitId, TentativeFilter.include), modifier));
    }

    @Override
    public List<R> getResources(Date sinceVersion, int limit, ResourceFilter.PropertyResourceFilter propertyFilter) {
        return storage.getResources(sinceVersion, limit, propertyFilter);
    }

    /**
     * For each filter kind, the last instance in the array wins; a missing limit filter leaves the
     * limit at 0, and a null array passes no filters at all.
     */
    @Override
    public Stream<R> getResourcesAsStream(ResourceFilter... filters) {
        ResourceFilter.DateResourceFilter from = null;
        int limit = 0;
        ResourceFilter.PropertyResourceFilter property = null;
        ResourceFilter.ResourceGroupFilter resourceGroupFilter = null;
        ResourceFilter.ResourceIdFilter resourceIdFilter = null;

        if(filters != null) {
            for(int i = 0; i < filters.length; i++) {
                if(filters[i] instanceof ResourceFilter.DateResourceFilter) {
                    from = (ResourceFilter.DateResourceFilter)filters[i];
                }
                if(filters[i] instanceof ResourceFilter.LimitResourceFilter) {
                    limit = ((ResourceFilter.LimitResourceFilter)filters[i]).getLimit();
                }
                if(filters[i] instanceof ResourceFilter.PropertyResourceFilter) {
                    property = ((ResourceFilter.PropertyResourceFilter)filters[i]);
                }
                if(filters[i] instanceof ResourceFilter.ResourceGroupFilter) {
                    resourceGroupFilter = ((ResourceFilter.ResourceGroupFilter)filters[i]);
                }
                if(filters[i] instanceof ResourceFilter.ResourceIdFilter) {
                    resourceIdFilter = ((ResourceFilter.ResourceIdFilter)filters[i]);
                }
            }
        }

        return storage.getResourcesAsStream(from, limit, property, resourceGroupFilter, resourceIdFilter);
    }

    @Override
    public List<String> getResourceIds() {
        // Unlike the status check, which gives a since-date and a limit of 1, this call gives no
        // date and a limit of -1.
        return storage.getResourceIds(null, -1);
    }

    @Override
    public List<R> getResourceHistory(String id) {
        return storage.getResourceHistory(id);
    }

    @Override
    public void setResourceProperty(String id, String propertyId, String value, VersionModifier vm) {
        // A single property change goes through the same path as a map of changes.
        Map<String, String> propertyUpdate = new HashMap<>();
        propertyUpdate.put(propertyId, value);
        addResourceProperties(id, propertyUpdate, vm);
    }

    /**
     * On a storage failure, a modifier flagged to propagate gets a VersionException with the
     * storage message, logged at INFO without the stack trace; otherwise the failure is logged as
     * SEVERE and swallowed.
     */
    @Override
    public final void addResourceProperties(String id, Map<String, String> propertyUpdate, VersionModifier vm) {
        ResourceTransaction<R> transaction = new ResourceTransaction<>();
        addResourceProperties(id, propertyUpdate, vm, transaction);
        try {
            doTranaction(transaction);
        } catch (StorageException e) { 
            if(vm.propagateException()) {
                log.log(Level.INFO, "Failed updating resource with id=" + id);
                throw new VersionException(e.getMessage());
            }
            else {
                log.log(Level.SEVERE, "Failed updating resource with id=" + id, e);
            }
        }
    }

    /**
     * A step is added only when the resource exists on the modifier's branch and at least one
     * value would change. A last version id of -1 means the modifier is rebuilt from the stored
     * version; a different id only logs a warning and the merge still goes ahead. The step is
     * recorded as Modified even when the new version keeps the Deleted state.
     */
    protected void addResourceProperties(String id, Map<String, String> propertyUpdate, VersionModifier vm, ResourceTransaction<R> transaction) {
        R prev = getResourceInStorage(id, vm.getBranch(), false);
        if(prev != null && updateNeeded(prev, propertyUpdate)) {
             //If there ia a version conflict, we merge with the latest data
            if (vm.getLastVersionId() == -1) {
                vm = getVersionModifierFactory().getVersionModifier(prev,vm);
            }
            else if (prev.getVersion().getId() != vm.getLastVersionId()) {
                log.log(Level.WARNING, "addResourceProperties merges with older version, used=" + prev.getVersion().getId()+", expected="+vm.getLastVersionId());
            }
            //If it is already marked as deleted we keep it that way
            Version.State v = prev.getVersion().isDeleted()? Version.State.Deleted: Version.State.Modified;
            R update = getResourceUpdateInstance(
                prev,
                ResourceUtil.mergeProperties(prev.getProperties(), propertyUpdate),
                v, 
                vm
            );
            transaction.add(update, prev, vm, Version.State.Modified);
        }
    }

    /**
     * Uses the same merge as addResourceProperties but skips the transaction and the pre-update
     * rules, writing straight to storage and raising only a refresh event, so listener write-backs
     * never start a new update event cycle. A version mismatch is neither warned about nor
     * rejected, and storage failures are only logged.
     */
    private void refreshResourceProperties(String id, Map<String, String> propertyUpdate, VersionModifier vm) {
        try {
            R prev = getResourceInStorage(id, vm.getBranch(), false);
            if(prev != null && updateNeeded(prev, propertyUpdate)) {
                //If there ia a version conflict, we merge with the latest data
                if (vm.getLastVersionId() == -1) {
                    vm = getVersionModifierFactory().getVersionModifier(prev,vm);
                }
                //If it is already marked as deleted we keep it that way
                Version.State v = prev.getVersion().isDeleted()? Version.State.Deleted: Version.State.Modified;
                R update = getResourceUpdateInstance(
                    prev,
                    ResourceUtil.mergeProperties(prev.getProperties(), propertyUpdate),
                    v, 
                    vm
                );
                update = storage.updateResource(update, vm, true);
                this.raiseRefreshEvent(VersionResourceId.fromResource(update));
            }
        } catch (StorageException e) {
            log.log(Level.SEVERE, "Failed updating resource with id=" + id, e);
        }   
    }

    /**
     * True when any entry differs from the stored value; a missing key and a null value count as
     * equal. Example: stored {a=1} with update {a=1, b=null} gives false, while {a=2} gives true;
     * an empty update gives false.
     */
    protected boolean updateNeeded(R prev, Map<String, String> propertyUpdate) {
        Map<String, String> current = prev.getProperties();
        return propertyUpdate
            .entrySet()
            .stream()
            .anyMatch((e) -> ! Objects.equals(current.get(e.getKey()), e.getValue()));
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        // No source types by default; subclasses list the resource types they derive from.
        return Collections.emptyList();
    }

    /**
     * These final overloads pin the branch to the trunk and defer to the branch-taking versions,
     * which subclasses may override.
     */
    @Override
    public final List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId) {
        return getResourcesBySource(sourceType, sourceId, ResourceBranchFilter.trunk);
    }

    @Override
    public final List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, LocalDate from, LocalDate to) {
        return getResourcesBySource(sourceType, from, to, ResourceBranchFilter.trunk);
    }


    @Override
    public final List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to){
        return getResourcesBySource(sourceType, sourceId, from, to, ResourceBranchFilter.trunk);
    }

    @Override
    public final List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, Map<String, Long> resourceVersions, LocalDate from, LocalDate to) {
        return getResourcesBySource(sourceType, resourceVersions, from, to, ResourceBranchFilter.trunk);
    }

    @Override
    public final List<R> getResourcesByDate(LocalDate from, LocalDate to) {
        return getResourcesByDate(from, to, ResourceBranchFilter.trunk);
    }

    @Override
    public List<R> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            String sourceId,
            ResourceBranchFilter branch
    ) {
        return storage.getResourcesBySource(sourceType, sourceId, branch);
    }

    @Override
    public List<R> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            LocalDate from,
            LocalDate to,
            ResourceBranchFilter branch
    ) {
        return storage.getResourcesBySource(sourceType, null, from, to, branch);
    }

    @Override
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        return storage.getResourcesBySource(sourceType, sourceId, from, to, branch);
    }

    @Override
    public List<R> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            Map<String, Long> resourceVersions,
            LocalDate from,
            LocalDate to,
            ResourceBranchFilter branch
    ) {
        // Each source id is queried separately and only resources modified strictly after its time
        // in milliseconds are kept; a null time keeps all. Example: time 1000 keeps a resource
        // modified at 1001 ms and drops one modified at exactly 1000 ms.
        List<R> all = new LinkedList<>();
        for(Map.Entry<String, Long> e : resourceVersions.entrySet()) {
            List<R> resources = getResourcesBySource(sourceType, e.getKey(), from, to, branch)
                    .stream()
                    .filter(
                            r -> e.getValue() == null || new Date(e.getValue()).before(r.getVersion().getModified())
                    )
                    .collect(Collectors.toList());
            all.addAll(resources);
        }

        return all;
    }

    @Override
    public List<R> getResourcesByDate(LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        return storage.getResources(from, to);
    }

    
    
    /**
     * The previous version is the history entry with the highest version id below the resource's
     * own. Example: history ids 3, 7 and 5 for a resource at version 7 give the one at version 5;
     * with no lower id it stays null.
     */
    private void processDelayed(R r, long delay) {
        R prev = null;
        for(R p : storage.getResourceHistory(r.getId())) {
            if(r.getVersion().getId() > p.getVersion().getId()) {
                prev = prev != null && prev.getVersion().getId() >= p.getVersion().getId() ?
                        prev : p;
            }
        }
        raiseUpdatedEvent(r, prev, delay);
    }

    @Override
    public void cleanupHistory(Date until) {
        // Storage decides what history before the given date is removed.
        storage.cleanupHistory(until);
    }
    
    @Override
    public void deleteResourceHistory(String id) {
        storage.deleteResourceHistory(id);
    }

    protected void addResourceEventRule(ResourceEventRule eventRule) {
        // Rules registered here are shut down by shutdown() along with the task processor.
        eventRules.add(eventRule);
    }

    public List<ResourceEventRule> getEventRules() {
        // Returns the field itself, so callers see and can change the live list.
        return eventRules;
    }
}
