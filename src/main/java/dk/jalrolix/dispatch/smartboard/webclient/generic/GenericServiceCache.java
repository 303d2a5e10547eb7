/*
 * Caches resources of one type in memory, keyed by id and then by branch, and keeps a second index
 * grouping the same resources by source id, branch and date. The private cacheAndRaise is the
 * single path into both indexes: it updates the by-source lists first, then keeps the newer
 * version in the main map and can publish a refresh on resourceUpdated. Source refresh events,
 * markResource/unmarkResource and a 150000-id limit control what stays cached. Reads come only
 * from memory, while writes, history and the uncached getResourcesBySource throw OnlineException.
 */
package dk.jalrolix.dispatch.smartboard.webclient.generic;

import dk.jalrolix.dispatch.basis.CachedService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.web.WebClient;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class GenericServiceCache<R extends AbstractResource> implements ResourceService<R>, ResourceBySourceService<R>, CachedService {

    protected final Logger log;
    protected String typeId;

    /**
     * Message carried by every OnlineException this class throws.
     */
    protected static final String OFLINE_MSG = "Not supported in offline mode";
    /**
     * Main cache: resource id to a map from branch id to resource. A branch id present with a null
     * value records that the resource is known to be absent in that branch (see cacheNull).
     */
    private Map<String, Map<String, R>> resources = new ConcurrentHashMap<>();
    /**
     * By-source index: source id, then branch id, then date, to the resources filed under that
     * source. Undated resources go under LocalDate.EPOCH. Date lists are only created by a forced
     * insert, so a missing list means nothing is known for that source and date.
     */
    private Map<String, Map<String, Map<LocalDate, List<R>>>> resourceBySource = new HashMap<>();
    /**
     * Receives a refresh for each resource that cacheAndRaise stores with raising enabled.
     */
    protected final DefaultResourceEventStream<R> resourceUpdated = new DefaultResourceEventStream<>(true);

    /**
     * Counters for caching, evictions and clears; getCacheCleanedCounter reads from it.
     */
    protected  final ServiceStatistics stats;

    /**
     * Folds the filters into one getResources call; for repeated kinds the last filter wins, and
     * unknown kinds are logged and ignored. This class's getResources throws for a date or a
     * positive limit, so for example a LimitResourceFilter of 10 ends in a RuntimeException unless
     * a subclass overrides it.
     */
    public Stream<R> getResourcesAsStream(ResourceFilter... filters) {
        Date from = null;
        int limit = 0;
        ResourceFilter.PropertyResourceFilter property = null;
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                ResourceFilter f = filters[i];
                if (f instanceof ResourceFilter.DateResourceFilter) {
                    from = ((ResourceFilter.DateResourceFilter) filters[i]).getDate();
                } else if (f instanceof ResourceFilter.LimitResourceFilter) {
                    limit = ((ResourceFilter.LimitResourceFilter) filters[i]).getLimit();
                } else if (f instanceof ResourceFilter.PropertyResourceFilter) {
                    property = (ResourceFilter.PropertyResourceFilter) filters[i];
                } else {
                    log.log(Level.SEVERE, "Filter not implemented");
                }
            }
        }
        return getResources(from, limit, property).stream();
    }




    public GenericServiceCache(String typeId) {
        this(typeId, new ServiceStatistics(typeId));
    }

    public GenericServiceCache(String typeId, ServiceStatistics stats) {
        this.typeId = typeId;
        this.stats = stats;
        // Logger name ends with typeId, so each cached type logs under its own name.
        this.log = Logger.getLogger(this.getClass().getName() + "." + typeId);
    }

    /**
     * Whenever a resource on the given stream is refreshed, everything filed under that resource's
     * id as a source is dropped from both indexes.
     */
    public void addSourceStreams(ResourceEventStream<? extends AbstractResource> sourceStream) {
        sourceStream.addRefreshHandler((s, e) -> {
            clearBySources(e.getValue().getResource());
        });
    }

    public abstract Class<? extends AbstractResource> getResourceType();

    /**
     * Stores without publishing an event and as a regular, not by-source, fetch.
     */
    public final void cache(R r) {
        cacheAndRaise(r, false, false);
    }

    public final void cacheAndRaise(R r) {
        cacheAndRaise(r, true, false);
    }

    /**
     * Synchronized so a by-source batch is stored without interleaving with source-refresh
     * evictions or marks. A deleted resource not yet cached is filed by source but kept out of the
     * main cache.
     */
    public synchronized void cacheAndRaiseBySource(List<R> resources) {
        for (R n : resources) {
            cacheAndRaise(n, true, true);
        }
    }

    /**
     * Subclasses can return false to turn every cache call into a no-op.
     */
    protected boolean cacheEnabled() {
        return true;
    }

    /**
     * Hook run on each resource before it is cached; the base does nothing.
     */
    protected void cacheSideEffect(R r) {
    }

    /**
     * Looks in the requested branch and, for a non-trunk branch, falls back to trunk. A null
     * result can mean unknown or null-cached; isNullCached tells them apart.
     */
    protected R getCached(String id, ResourceBranchFilter branch) {
        R r = null;
        Map<String, R> m = resources.get(id);
        if (m != null) {
            r = m.get(branch.getBranchId());
            if (r == null && !branch.isTrunk()) {
                r = m.get(ResourceBranchFilter.trunk.getBranchId());
            }
        }
        return r;
    }


    /**
     * True if the key is present at all, whether it holds a resource or a null placeholder.
     */
    protected boolean isNullCached(String id, ResourceBranchFilter branch) {
        boolean nullCached = false;
        Map<String, R> m = resources.get(id);
        if (m != null) {
            nullCached = m.containsKey(branch.getBranchId());
            if (!nullCached && !branch.isTrunk()) {
                // If not in the branch, check the trunk
                nullCached = m.containsKey(ResourceBranchFilter.trunk.getBranchId());
            }
        }
        return nullCached;
    }


    /**
     * Records a known miss. The placeholder is written only when the branch holds no resource, so
     * a cached resource is not replaced by null; stats.resourceCached counts only a new id.
     */
    protected void cacheNull(String id, ResourceBranchFilter branchFilter) {
        // Crossing 150000 ids drops both indexes entirely rather than evicting single entries.
        if (resources.size() > 150000) {
            clearCache();
        }

        Map<String, R> branch = resources.get(id);
        if (branch == null) {
            branch = new TreeMap<>();
            if (resources.put(id, branch) == null) {
                stats.resourceCached();
            }
        }
        R current = branch.get(branchFilter.getBranchId());
        if (current == null) {
            branch.put(branchFilter.getBranchId(), null);
        }
    }

    /**
     * The branch is trunk unless the version is tentative. Example: trunk holds v3 and v2 arrives:
     * the by-source lists keep v3 and the main map is left alone. If v4 arrives it replaces v3
     * and, with raiseEvent, is published.
     */
    private void cacheAndRaise(R r, boolean raiseEvent, boolean fetchedBySource) {

        if (!cacheEnabled()) {
            return;
        }
        cacheSideEffect(r);

        if (resources.size() > 150000) {
            clearCache();
        }

        // Note: Only trunk and current branch

        ResourceBranchFilter branchFilter = TentativeFilter.getBranch(r.getVersion().isTentative());
        // computeIfAbsent leaves an empty branch map for a new id even when the early return below
        // skips storing; isNullCached still reports false because no branch key is added.
        Map<String, R> branch = resources.computeIfAbsent(r.getId(), x -> new TreeMap<>());

        R current = branch.get(branchFilter.getBranchId());

        boolean cacheBySourceUpdated;
        // The by-source index is updated while current still holds the previous version, so its
        // old source ids and dates can be cleared.
        synchronized (this) {
            cacheBySourceUpdated = cacheBySources(current, r, branchFilter);
        }

        // In case we fetch a single "deleted" resource, that is needed as a target, we should not cache it as trunk-resource
        if (current == null && fetchedBySource && r.getVersion().isDeleted()) {
            return;
        }

        // Equal versions are stored again only when the by-source lists accepted r, so a resource
        // re-fetched by source is republished.
        if (current == null
                || isBefore(current, r)
                || (cacheBySourceUpdated && current.getVersion().equals(r.getVersion()))) {

            branch.put(branchFilter.getBranchId(), r);
            if (raiseEvent) {
                try {
                    // Listener failures are logged and swallowed, so the cache update stands.
                    resourceUpdated.publishRefresh(this, r);
                } catch (WebClient.WebForbiddenException ex) {
                    log.log(Level.WARNING, "Failed to raise update due to WebForbiddenException");
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "Failed to raise update", ex);
                }
            }
        }
    }

    /**
     * Supplies the force flag for cacheBySources: whether a missing date list for this source may
     * be created.
     */
    protected abstract boolean hasBeenFetchedSince(Class<? extends AbstractResource> type, String sourceId, LocalDate date);


    /**
     * Files r under its source id for each type from getSourceTypes. For a previously cached
     * version, its old entry is cleared first: by the old date when the date changed, otherwise by
     * the old source id when that changed. Example: current dated day 1 under s1, r dated day 2:
     * r's id leaves s1/day 1, and r enters its new source's day 2 list if that list exists or
     * hasBeenFetchedSince allows. Returns true if any list accepted r.
     */
    protected boolean cacheBySources(R current, R r, ResourceBranchFilter branchFilter) {
        boolean updated = false;
        if (r instanceof ResourceBySource) {
            final ResourceBySource bySource = (ResourceBySource) r;
            LocalDate date = bySource instanceof ResourceByDate ? ((ResourceByDate) bySource).getDate()
                    : LocalDate.EPOCH;
            LocalDate currentDate = current instanceof ResourceByDate ? ((ResourceByDate) current).getDate()
                    : LocalDate.EPOCH;

            for (Class<? extends AbstractResource> type : getSourceTypes()) {
                if (current instanceof ResourceBySource) {
                    // When the source id or date changed for this type, r is first removed from the
                    // bucket of its old source and date.
                    if (!Objects.equals(currentDate, date)) {
                        clearResourcBySourceId(r.getId(), ((ResourceBySource) current).getSourceId(type), currentDate, branchFilter);
                    } else {
                        handleChangedSourceId(type, (ResourceBySource) current, bySource, date, branchFilter);
                    }
                }
                String sourceId = bySource.getSourceId(type);

                updated |= cacheResourcBySourceId(sourceId, date, r, branchFilter,
                        hasBeenFetchedSince(type, sourceId, date));
            }
        }
        return updated;
    }

    private void handleChangedSourceId(Class<? extends AbstractResource> type, ResourceBySource current,
                                       ResourceBySource updated, LocalDate date, ResourceBranchFilter branchFilter) {
        // Nothing is cleared when the old source id was null or unchanged.
        if (current.getSourceId(type) != null
                && !Objects.equals(current.getSourceId(type), updated.getSourceId(type))) {
            clearResourcBySourceId(updated.getId(), current.getSourceId(type), date, branchFilter);
        }
    }

    /**
     * Without force only a branch map under an already known source id can be created, so only
     * sources that were fetched or marked collect resources.
     */
    protected boolean cacheResourcBySourceId(String sourceId, LocalDate date, R r, ResourceBranchFilter branchFilter, boolean force) {
        if (date == null) {
            date = LocalDate.EPOCH;
        }
        Map<String, Map<LocalDate, List<R>>> map = resourceBySource.get(sourceId);
        if (map == null) {
            if (!force) {
                return false;
            }
            map = new HashMap<>();
            resourceBySource.put(sourceId, map);
        }
        Map<LocalDate, List<R>> branch = map.get(branchFilter.getBranchId());
        if (branch == null) {
            branch = new TreeMap<>();
            map.put(branchFilter.getBranchId(), branch);
        }

        return cacheResourcBySourceId(date, r, branch, force);
    }



    /**
     * Replaces an entry with the same id unless r is older. Example: list holds A at v5; A at v4
     * returns false and leaves the list; A at v5 or v6 removes the old entry and appends r,
     * returning true. A null r, as from markResource, only creates the list and returns false.
     */
    protected boolean cacheResourcBySourceId(LocalDate date, R r, Map<LocalDate, List<R>> branch, boolean force) {
        List<R> list = branch.get(date);
        if (list == null) {
            if (!force) {
                return false;
            }
            list = new LinkedList<>();
            branch.put(date, list);
        }

        if (r != null) {
            // Each list is guarded by its own monitor, the same one readers take while copying it.
            synchronized (list) {
                Iterator<R> iter = list.iterator();
                while (iter.hasNext()) {
                    R rr = iter.next();
                    if (rr.getId().equals(r.getId())) {
                        if (isBefore(r, rr)) {
                            // If fetched resource is older than cached, leave cache as is.
                            return false;
                        }
                        // If fetched item is newer than cached, remove cached value. Newer value
                        // will be inserted below.
                        iter.remove();
                        stats.resourceEvictedFromCacheBySource();
                    }
                }
                list.add(r);
                stats.resourceCachedBySource();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Version order shared by both indexes; subclasses can override it.
     */
    protected boolean isBefore(R thiss, R that) {
        return thiss.getVersion().isBefore(that.getVersion());
    }

    /**
     * Removes r's id from one branch; by-source entries are cleared, using r's source ids and
     * date, only when a resource rather than a null placeholder was removed.
     */
    protected void clearCache(R r, ResourceBranchFilter branchFilter) {
        Map<String, R> m = resources.get(r.getId());
        if (m != null) {
            R current = m.remove(branchFilter.getBranchId());
            if (current != null) {
                clearBySources(r, branchFilter);
            }
        }
    }

    /**
     * Runs only when the refreshed resource's class is one of the source types. Removes the whole
     * bucket for its id and evicts each listed id from the main cache in every branch, not just
     * the listed one.
     */
    private synchronized void clearBySources(AbstractResource source) {

        // This could terribly large... should not need this... but do we leave a cleanup by time...?
        if (getSourceTypes().stream().anyMatch(c -> c.isAssignableFrom(source.getClass()))) {
            Map<String, Map<LocalDate, List<R>>> branches = resourceBySource.remove(source.getId());
            if (branches != null) {
                for (Map<LocalDate, List<R>> branch : branches.values()) {
                    for (List<R> rs : branch.values()) {
                        rs.forEach(r -> {
                            resources.remove(r.getId());
                            stats.resourceEvictedFromCache();
                            stats.resourceEvictedFromCacheBySource();
                        });
                    }
                }
            }
        }
    }

    /**
     * Clears r's id from the list of each source type under r's date, EPOCH if undated.
     */
    private void clearBySources(R r, ResourceBranchFilter branchFilter) {
        if (r instanceof ResourceBySource) {
            final ResourceBySource bySource = (ResourceBySource) r;
            LocalDate date = bySource instanceof ResourceByDate ? ((ResourceByDate) bySource).getDate()
                    : LocalDate.EPOCH;

            for (Class<? extends AbstractResource> type : getSourceTypes()) {
                clearResourcBySourceId(r.getId(), bySource.getSourceId(type), date, branchFilter);
            }
        }
    }

    /**
     * Missing levels mean nothing to clear. The list is kept even when emptied, so the date stays
     * marked.
     */
    protected void clearResourcBySourceId(String id, String sourceId, LocalDate date, ResourceBranchFilter branchFilter) {
        if (date == null) {
            date = LocalDate.EPOCH;
        }
        Map<String, Map<LocalDate, List<R>>> branch = resourceBySource.get(sourceId);
        if (branch != null) {
            Map<LocalDate, List<R>> map = branch.get(branchFilter.getBranchId());
            if (map != null) {
                List<R> list = map.get(date);
                if (list != null) {
                    synchronized (list) {
                        Iterator<R> iter = list.iterator();
                        while (iter.hasNext()) {
                            R rr = iter.next();
                            if (rr.getId().equals(id)) {
                                iter.remove();
                                stats.resourceEvictedFromCacheBySource();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public ResourceEventStream<R> resourceUpdated() {
        return resourceUpdated;
    }

    /**
     * The cache has no version of its own and reports the null version.
     */
    public Version getCurrentVersion() {
        return Version.getNullVersion();
    }

    @Override
    public final R getResource(String id) {
        return getResource(id, ResourceBranchFilter.trunk);
    }

    @Override
    public R getResource(String id, ResourceBranchFilter branch) {
        return getCached(id, branch);
    }


    /**
     * Flattens every branch of every id and skips null placeholders, so an id cached both in trunk
     * and in a tentative branch appears twice. The property filter is not applied.
     */
    public List<R> getResources(Date sinceVersion, int limit, ResourceFilter.PropertyResourceFilter propertyFilter) {
        if (sinceVersion != null || limit > 0) {
            throw new RuntimeException("Not implemented for limit > 0");
        }
        return resources.values().stream()
                .filter(Objects::nonNull)
                .flatMap(map -> map.values().stream())
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }


    public List<String> getResourceIds() {
        List<String> result = new LinkedList<>();
        for (R r : getResources()) {
            result.add(r.getId());
        }
        return result;
    }

    /**
     * Returns a copy of one date's list. Null means the source, branch or date is not known; a
     * known date yields a list, empty if nothing is filed.
     */
    protected List<R> getCachedResourcesBySource(String id, LocalDate date, ResourceBranchFilter branchFilter) {
        if (date == null) {
            date = LocalDate.EPOCH;
        }
        Map<String, Map<LocalDate, List<R>>> branch = resourceBySource.get(id);
        if (branch != null) {
            Map<LocalDate, List<R>> map = branch.get(branchFilter.getBranchId());
            if (map != null) {
                List<R> list = map.get(date);
                if (list != null) {
                    synchronized (list) {
                        return new LinkedList<>(list);
                    }
                } else {
                    if (map.containsKey(date)) {
                        return new ArrayList<>();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both bounds are inclusive, and a null bound is open. Each list is copied under its lock.
     * Null when the source or branch is unknown.
     */
    protected List<R> getCachedResourcesBySource(String id, LocalDate from, LocalDate to, ResourceBranchFilter branchFilter) {
        Map<String, Map<LocalDate, List<R>>> branch = resourceBySource.get(id);
        if (branch != null) {
            Map<LocalDate, List<R>> map = branch.get(branchFilter.getBranchId());
            if (map != null) {
                // The date map is a TreeMap when built by cacheResourcBySourceId, so results come
                // in ascending date order.
                return map.entrySet().stream()
                        .filter(e -> from == null || !e.getKey().isBefore(from))
                        .filter(e -> to == null || !e.getKey().isAfter(to))
                        .flatMap(e -> {
                            synchronized (e.getValue()) {
                                return new ArrayList<>(e.getValue()).stream();
                            }
                        }).collect(Collectors.toList());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Unlike the dated forms, an unknown source or branch yields an empty list, not null.
     */
    public List<R> getCachedResourcesBySource(String id, ResourceBranchFilter branchFilter) {
        Map<String, Map<LocalDate, List<R>>> branch = resourceBySource.get(id);
        if (branch != null) {
            Map<LocalDate, List<R>> map = branch.get(branchFilter.getBranchId());
            if (map != null) {
                return map.values().stream().flatMap(l -> {
                    synchronized (l) {
                        return new ArrayList<>(l).stream();
                    }
                }).collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Creates an empty list so later non-forced inserts for this source and date are kept.
     * Example: marking s1 with a null date makes s1/branch/EPOCH an empty list; a by-source insert
     * for s1 then adds r even if hasBeenFetchedSince is false. Dated marks apply only to
     * ResourceByDate types, and only listed source types are marked.
     */
    public synchronized void markResource(Class<? extends AbstractResource> sourceType, String sourceId,
                                          LocalDate date, ResourceBranchFilter branch) {
        if (!ResourceBySource.class.isAssignableFrom(getResourceType())) {
            return;
        }
        if (date != null) {
            if (!ResourceByDate.class.isAssignableFrom(getResourceType())) {
                return;
            }
        } else {
            date = LocalDate.EPOCH;
        }
        if (getSourceTypes().contains(sourceType)) {
            cacheResourcBySourceId(sourceId, date, null, branch, true);
        }
    }

    /**
     * Drops the date list and what it holds, so non-forced inserts for that source and date stop;
     * the main cache is untouched.
     */
    public synchronized void unmarkResource(Class<? extends AbstractResource> sourceType, String sourceId,
                                            LocalDate date, ResourceBranchFilter branch) {
        if (date == null) {
            date = LocalDate.EPOCH;
        }
        if (getSourceTypes().contains(sourceType)) {
            Map<String, Map<LocalDate, List<R>>> bySource = resourceBySource.get(sourceId);
            if (bySource != null) {
                Map<LocalDate, List<R>> map = bySource.get(branch.getBranchId());
                if (map != null) {
                    map.remove(date);
                }
            }
        }
    }

    /**
     * Full reset of both indexes, also triggered when the main cache passes 150000 ids.
     */
    synchronized void clearCache() {
        resources.clear();
        resourceBySource.clear();
        stats.cacheBySourceCleared();
        stats.cacheCleared();
    }

    public long getCacheCleanedCounter() {
        return stats.getCacheClearedCounter();
    }

    //
    // Context methods - offline
    //

    @Override
    public void setResource(R r, VersionModifier modifier) {
        throw new OnlineException(OFLINE_MSG);
    }

    @Override
    public List<R> getResourceHistory(String id) {
        throw new OnlineException(OFLINE_MSG);
    }

    @Override
    public void setResourceProperty(String id, String propertyId, String value, VersionModifier vm) {
        throw new OnlineException(OFLINE_MSG);
    }

    @Override
    public void addResourceProperties(String id, Map<String, String> properties, VersionModifier vm) {
        throw new OnlineException(OFLINE_MSG);
    }

    @Override
    public void deleteResource(String id, VersionModifier vm) {
        throw new OnlineException(OFLINE_MSG);
    }

    public void pullResource(String id, VersionModifier vm) {
        throw new OnlineException(OFLINE_MSG);
    }

    /**
     * Trunk shorthand; in this class the three-argument form throws OnlineException.
     */
    public final List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId) {
        return getResourcesBySource(sourceType,sourceId,ResourceBranchFilter.trunk);
    }

    @Override
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, ResourceBranchFilter branchFilter) {
        throw new OnlineException(OFLINE_MSG);
    }


    /**
     * Empty by default, which disables by-source indexing: cacheBySources, markResource,
     * unmarkResource and clearBySources do nothing until a subclass lists source types.
     */
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        return Collections.emptyList();
    }

    /**
     * The server has already decided which resources a by-source request returns, so the client
     * keeps them all.
     */
    public boolean includeInBySourceRequest(R r) {
        return true;
    }


    public void cleanupHistory(Date until) {
        throw new OnlineException(OFLINE_MSG);
    }


}
