/*
 * Adds a ResourceStreamCache to the storage cache, so resource-stream queries by date and group
 * can be served from memory. Enabling it builds the stream cache. Refreshes reload each resource
 * from storage, including tentative ones, and add it. Completed transactions push their resulting
 * stream into the cache.
 */
package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionResourceId;

import java.util.List;
import java.util.Optional;

public abstract class ResourceStorageStreamedCache<R extends AbstractResource> extends ResourceStorageCache<R>{

	private ResourceStreamCache<R> streamCache;
	
	public ResourceStorageStreamedCache(ResourcesStorageInterface<R> database, PropertyUtils propertyUtils) {
		super(database, propertyUtils);
	}
	
	@Override
	public void useResourceGroupCache(long ttl) {
		// A negative ttl leaves the stream cache off; a ttl of 0 builds one that never evicts.
		if (ttl >= 0) {
			useResourceGroupCache = true;
			streamCache = new ResourceStreamCache<>(ttl, getSize(), getResourceStreamLookback(), database.getResourceTypeId());
		}
	}
	
	@Override
	protected void refreshResourceGroupCacheFilter(VersionResourceId vr) {
		super.refreshResourceGroupCacheFilter(vr);
		if (useResourceGroupCache) {
			// Reload the resource from storage before putting it in the stream cache
			Optional.ofNullable(database.getResource(vr.resourceId(), TentativeFilter.include))
			.ifPresent(v -> updateCachedFilteredResource(v, true));
		}
	}

	@Override
	protected void updateCachedFilteredResource(R r, boolean resourceChanged) {
		// Relies on useResourceGroupCache having created streamCache.
		streamCache.addResource(r, resourceChanged);	
	}

	@Override
	protected List<R> getResourceStreamCached(ResourceFilter.DateResourceFilter since, int limit,  ResourceFilter.ResourceGroupFilter resourceGroupFilter) {
		// The stream cache serves from memory when its complete range covers since, and otherwise
		// loads from storage.
		return streamCache.getResources(since, database, resourceGroupFilter);
	}
	
	@Override
	public ResourceTransactionResult<R> transaction(ResourceTransaction<R> transaction) throws StorageException {
		// The base transaction runs first, so if it throws, the stream cache is left untouched.
		ResourceTransactionResult<R> completed = super.transaction(transaction);
		if (useResourceGroupCache) {
			// Populate the cache directly with the new versions of the resources
			completed.getStream().stream().forEach(r -> streamCache.addResource(r, true));
		}
		return completed;
	}

}
