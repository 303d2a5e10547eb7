/*
 * Sets up the geolocation service when it is activated. It builds SQL-backed storage for
 * GeoLocation resources, wraps that storage in a cache limited by size and expiry, and registers
 * the storage with the database service. It then queues a preload of the cache and hands the cache
 * to the inherited service logic. The database and property services must be bound through the two
 * bind methods before activate is called, because activate reads both fields directly.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.DatabaseService;

public class GeoLocationServiceOSGi extends GeoLocationServiceImpl implements CommandProvider, ServerModule
{
    private DatabaseService databaseService;
    private PropertyService propertyService;
    private ResourceStorageCache<GeoLocation> geoLocationCache;

    @Override
    public void activate()
    {
        PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
        ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
        SQLDatabase geoLocationConn = SQLDatabaseFactory.getConnection(GeoLocation.class, propertyService);
        GeoLocationStorage dbGeoLocation = new GeoLocationStorage(geoLocationConn);
        geoLocationCache = new ResourceStorageCache<GeoLocation>(dbGeoLocation, propertyUtils);
        // The cache size defaults to 100000 entries when the property is absent, and the expiry
        // duration is looked up under the "location" key.
        geoLocationCache.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.location.cachesize", 100000), 
                cacheUtil.getExpireAfterAccessDuration("location"));
        // The group-cache filter window defaults to 10*60*1000 = 600000 when the property is not
        // set.
        geoLocationCache.useResourceGroupCache(propertyUtils.getInt("dk.jalrolix.dispatch.geolocation.cachefilterwindow", 10*60*1000));
        
        // The storage is registered with its connection before the parent activation, so it is in
        // place when the parent starts working through the cache.
        databaseService.activate(dbGeoLocation, geoLocationConn);
    	// This only registers the preload as a task and does not run it here; false is passed
    	// through to preLoadResources.
    	addPreloadTask(() -> geoLocationCache.preLoadResources(false));
        
        super.activate(geoLocationCache, propertyService, propertyUtils);
        // The "encodingRequested" filter is registered only after the parent service has been
        // activated with the cache.
        registerPropertyResourceFilter("encodingRequested");
    }

    protected void bindDatabaseConnection(DatabaseService conn)
    {
        this.databaseService = conn;
    }

    protected void bindPropertyService(PropertyService propertyService)
    {
        this.propertyService = propertyService;
    }

    @Override
    public String getHelp()
    {
        // Returns an empty help text.
        return "";
    }
}
