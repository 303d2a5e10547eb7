package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionController;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Backend storage for one resource type R. updateResource, createResource and transaction declare
 * the checked StorageException. transaction takes the steps of a ResourceTransaction, each a
 * resource, a VersionModifier and an action. It returns a ResourceTransactionResult, in which a
 * resource id maps to its highest version seen. Lookups by id or source take a
 * ResourceBranchFilter that decides which resources are visible. getResource returns null when
 * nothing is found, and removeResource returns false for an unknown id. The listener set by
 * setListener is the route by which backend updates reach the application. isHistoryEnabled
 * reports whether the implementation persists history at all. The history queries and
 * cleanupHistory are read against that flag. checkVersion compares the version held by a modifier
 * with the given resource.
 */
public interface ResourcesStorageInterface<R extends AbstractResource> {

    /**
     * Get state version controller supplying versions for the resource type.
     */
    public VersionController getVersionController();

    /**
     * Method to acquire the type of resource controlled by the client.
     *
     * @return  id of the resource type.
     */
    public String getResourceTypeId();

    /**
     * Modify resource stored in backendstorage, according to its VersionModifier(Command).
     *
     * @param r                 Resource to be updated.
     * @param modifier          Given command determining how the resource is stored.
     * @param checkBreakingUpdate   If true, breaking updates are checked.
     * @return Modified Resource
     * @throws StorageException if saving the resource fails.
     */
    public R updateResource(R r, VersionModifier modifier, boolean checkBreakingUpdate) throws StorageException;

    /**
     * Create the resource in our backend according to its VersionModifier(Command).
     *
     * @param r                 Resource to be created.
     * @param modifier          Given command determining how the resource is stored.
     * @param checkBreakingUpdate   If true, breaking updates are checked.
     * @return Modified Resource
     * @throws StorageException if saving the resource fails.
     */
    public R createResource(R r, VersionModifier modifier, boolean checkBreakingUpdate) throws StorageException;

    /**
     * Do atomic transaction on given ResourceTransaction, and forward the computed steps to storage backend.
     *
     * @param t                 Transaction to be handled by backend storage.
     * @return Result of the transaction
     * @throws StorageException if saving the resource fails.
     */
    public ResourceTransactionResult<R> transaction(ResourceTransaction<R> t) throws StorageException;

    /**
     * Get resource from backend storage by id.
     *
     * @param resourceId    Key to selected resource.
     * @param branchFilter  Filter deciding which resources the application should see.
     * @return If not found, will return null, otherwise return Resource
     */
    public R getResource(String resourceId, ResourceBranchFilter branchFilter);

    /**
     * Get resources between the given dates.
     *
     * @param from  Lower bound.
     * @param to    Upper bound.
     * @return list of resources
     */
    public List<R> getResources(LocalDate from, LocalDate to);

    /**
     * Looks for resources from a specific point in time.
     *
     * @param fromDate  Get resources from this date.
     * @param limit     Limit number of resources.
     * @param propertyFilter Filter to use properties of the resource.
     * @return list of resources
     */
    public List<R> getResources(Date fromDate, int limit, ResourceFilter.PropertyResourceFilter propertyFilter);

    /**
     * Looks for ids from a specific point in time.
     *
     * @param fromDate  Get ids from this date.
     * @param limit     Limit number of ids.
     * @return list of ids
     */
    public List<String> getResourceIds(Date fromDate, int limit);

    /**
     * Register a property available for filtering resources.
     * @param property Name of the property
     * @return filter to be used to filter on the property.
     */
    public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String property);

    /**
     * Retrieves resources as a stream.
     *
     * @param dateFilter date filter.
     * @param limit      Limit number of resources.
     * @param filter     Property filter
     * @param groupFilter     Grouping filter.
     * @param idFilter        Resource id filter.
     * @return stream of resources
     */
    public Stream<R> getResourcesAsStream(ResourceFilter.DateResourceFilter dateFilter, int limit, ResourceFilter.PropertyResourceFilter filter, ResourceFilter.ResourceGroupFilter groupFilter, ResourceFilter.ResourceIdFilter idFilter);

    /**
     * Retrieves resource ids by sourceType and sourceId, from backend storage based on branchFilter.
     *
     * @param sourceType resource source type.
     * @param sourceId   resource source id.
     * @param branchFilter        Filter deciding which resources the application should see.
     * @return set of resource ids retrieved.
     */
    public Set<String> getResourceIdsBySourceId(Class<? extends AbstractResource> sourceType, String sourceId, ResourceBranchFilter branchFilter);

    /**
     * Retrieves resources by sourceType and sourceId, from backend storage.
     *
     * @param sourceType resource source type.
     * @param sourceId   resource source id.
     * @param branchFilter        Filter deciding which resources the application should see.
     * @return list of resources retrieved.
     */
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, ResourceBranchFilter branchFilter);

    /**
     * Retrieves resources by source between the given dates.
     *
     * @param from       query interval lower bound.
     * @param to         query interval upper bound.
     * @param sourceType resource source type.
     * @param sourceId   resource source id.
     * @param branchFilter        Filter deciding which resources the application should see.
     * @return list of resources retrieved between interval.
     */
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to, ResourceBranchFilter branchFilter);

    /**
     * Fetch resource version from storage backend.
     *
     * @param id source id.
     * @return  Version of the resource from storage.
     */
    public Version getResourceVersionBySource(String id);

    /**
     * Delete resource given by id.
     *
     * @param id    String identifier.
     * @return Returns false if wrong id is given.
     */
    public boolean removeResource(String id);

    /**
     * @return returns true if the history is persisted in the given implementation. False otherwise.
     */
    public boolean isHistoryEnabled();

    /**
     * @return true if deleted resources are excluded. False otherwise.
     */
    public boolean isDeletedExcluded();

    /**
     * Get the history of a resource.
     *
     * @param id    Resource identifier
     * @return List of resource history states.
     */
    public List<R> getResourceHistory(String id);

    /**
     * Query resource history based on given resource source type and resource source id.
     *
     * @param sourceType    Resource source type.
     * @param sourceId      Resource source id.
     * @param branchFilter        Filter deciding which resources the application should see.
     * @return Resource history
     */
    public List<R> getResourceHistoryBySource(Class<? extends AbstractResource> sourceType, String sourceId, ResourceBranchFilter branchFilter);

    /**
     * Clean up resource history before the given date.
     *
     * @param before Date before which history is cleaned up
     */
    public void cleanupHistory(Date before);

    /**
     * Query resource history in backend between the given dates and based on source type and source id.
     *
     * @param from       query interval lower bound.
     * @param to         query interval upper bound.
     * @param sourceType resource source type.
     * @param sourceId   resource source id.
     * @param branchFilter        Filter deciding which resources the application should see.
     * @return history of resources retrieved between interval.
     */
    public List<R> getResourceHistoryBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to, ResourceBranchFilter branchFilter);

    /**
     * Enable external implementation to act upon updates from the storage backend and consume them as a stream.
     *
     * @param listener  external {@link ResourceUpdateListener} implementation.
     */
    public void setListener(ResourceUpdateListener<R> listener);

    /**
     * Instruct backend storage implementation to manage resource as if processed by a consumer.
     *
     * @param resource  Resource to be handled as processed.
     */
    public void markResourceProcessed(R resource);

    /**
     * Get unprocessed resources from backend storage.
     *
     * @return List of unprocessed resources.
     */
    public List<R> getUnprocessedResources();

    /**
     * Close backend connections.
     */
    public void closeConnection();

    /**
     * Enable or disable use of history in the resource stream.
     *
     * @param isEnabled   Should history be used.
     */
    public void setUseHistoryInResourceStream(boolean isEnabled);

    /**
     * Delete the history of the resource given by id.
     *
     * @param resourceId    String id
     */
    public void deleteResourceHistory(String resourceId);

    /**
     * Given a version modifier, verify the version of the resource.
     *
     * @param vm modifier holding version as well as the command happening to the state.
     * @param r  resource version to compare against.
     */
    public void checkVersion(VersionModifier vm, R r);
}
