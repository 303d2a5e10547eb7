/*
 * A route group service wired by OSGi. The bind methods store the database and property services.
 * activate then builds the SQL connection, the database and a cache configured from environment
 * properties, registers the database, queues a preload and hands the cache to the base service.
 * Both bind methods must run before activate, because it dereferences both fields.
 */
package dk.jalrolix.dispatch.routegroup.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.DatabaseService;

/**
 * Handles routegroup management within the system
 *
 */
public class RouteGroupServiceOSGi extends RouteGroupServiceImpl
		implements CommandProvider, ServerModule {

	private DatabaseService databaseService;
	private PropertyService propertyService;

	@Override
	public void activate() {
		SQLDatabase routeGroupConn = SQLDatabaseFactory.getConnection(RouteGroup.class, propertyService);

		// Database instance
		RouteGroupDatabase dbRouteGroup = new RouteGroupDatabase(routeGroupConn);

		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();

		ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);

		// Cache instance
		ResourceStorageCache<RouteGroup> dbRouteGroupCache = new ResourceStorageCache<>(dbRouteGroup, propertyUtils);
		// The cache size is read from the environment and falls back to -1 when the property is
		// unset. The access-expiry duration is looked up under the "routegroup" key.
		dbRouteGroupCache.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.routegroup.cachesize", -1),
				cacheUtil.getExpireAfterAccessDuration("routegroup"));
		// The resource-group cache filter window falls back to 0 when its property is unset.
		dbRouteGroupCache.useResourceGroupCache(
				propertyUtils.getInt("dk.jalrolix.dispatch.routegroup.cachefilterwindow", 0));

		databaseService.activate(dbRouteGroup, routeGroupConn);

		// Preloading is queued as a task rather than run inside activate.
		addPreloadTask(() -> dbRouteGroupCache.preLoadResources(true));

		// The base service receives the cache rather than the raw database, so its reads go
		// through the cache.
		super.activate(dbRouteGroupCache, propertyService);
	}

	/**
	 * Set for DatabaseService OSGi dependency injector.
	 *
	 * @param databaseService
	 */
	protected void bindDatabaseConnection(DatabaseService databaseService) {
		this.databaseService = databaseService;
	}

	/**
	 * Set for PropertyService OSGi dependency injector.
	 *
	 * @param propertyService
	 */
	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	@Override
	public String getHelp() {
		// The console help text for this provider is empty.
		return "";
	}

}
