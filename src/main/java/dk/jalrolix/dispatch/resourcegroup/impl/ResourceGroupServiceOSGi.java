package dk.jalrolix.dispatch.resourcegroup.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.DatabaseService;

/**
 * Container-managed group service. The bind methods must both run before activate. Activate then
 * builds the SQL storage and wraps it in a size- and expiry-bounded cache. It registers the
 * storage with the database service and hands the cache to the base service, so reads go through
 * the cache. Deactivate shuts down the base service before the cache.
 */
public class ResourceGroupServiceOSGi extends ResourceGroupServiceImpl implements CommandProvider, ServerModule {

	protected PropertyService propertyService;
	private ResourceStorageCache<ResourceGroup> dbResourceGroupCached;
	private DatabaseService databaseService;

	@Override
	public void activate() {
		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
		ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);

		SQLDatabase resourceGroupConn = SQLDatabaseFactory.getConnection(ResourceGroup.class, propertyService);
		ResourceGroupDatabase resourceGroupStorage = new ResourceGroupDatabase(resourceGroupConn, propertyService);

		dbResourceGroupCached = new ResourceStorageCache<>(resourceGroupStorage,
				propertyService.getEnvironmentPropertyUtils());
		// The cache size setting defaults to 10000 entries. The expiry after access comes from the
		// "resourcegroup" key via the cache utility.
		dbResourceGroupCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.resourcegroup.cachesize", 10000),
				cacheUtil.getExpireAfterAccessDuration("resourcegroup"));
		
		databaseService.activate(resourceGroupStorage, resourceGroupConn);
		// Uses the cache, not the raw storage, so the base service sees cached data.
		super.activate(dbResourceGroupCached, propertyService);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Runs after super.deactivate so the service stops using the cache before the cache is
		// deactivated.
		dbResourceGroupCached.deactivate();
	}

	protected void bindDatabaseConnection(DatabaseService conn) {
        this.databaseService = conn;
    }

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	@Override
	public String getHelp() {
		// Returns null, so no help text is offered.
		return null;
	}

}
