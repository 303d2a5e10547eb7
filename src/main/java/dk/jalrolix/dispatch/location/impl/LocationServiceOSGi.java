/*
 * Sets up the location service when it is activated. It builds SQL storage for locations and wraps
 * it in a LocationCache that listens for geolocation updates. It then registers the storage with
 * the database service and passes the cache to the inherited service. The database, property and
 * geolocation services must be bound before activate, because it uses all three. deactivate only
 * shuts down the cache, so it relies on activate having run.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.DatabaseService;

public class LocationServiceOSGi extends LocationServiceImpl implements CommandProvider, ServerModule
{
    protected PropertyService propertyService;

    /**
     * Created in activate and shut down in deactivate.
     */
    private ResourceStorageCache<Location> dbLocationCached;

    private DatabaseService databaseService;

    @Override
    public void activate()
    {
        PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
        ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);

        SQLDatabase locationConn = SQLDatabaseFactory.getConnection(Location.class, propertyService);
        LocationDatabase locationStorage = new LocationDatabase(locationConn, geoService);
        // The cache subscribes to geoService.resourceUpdated(), so cached locations pointing at a
        // changed geolocation are dropped.
        dbLocationCached = new LocationCache(locationStorage, geoService.resourceUpdated(), propertyService.getEnvironmentPropertyUtils()); 
        // The cache size defaults to 10000 entries, and the expiry is read under the same
        // "location" key used by the geolocation cache.
        dbLocationCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.location.cachesize", 10000), 
                cacheUtil.getExpireAfterAccessDuration("location"));
        
        // The storage is registered before super.activate hands the cache to the service.
        databaseService.activate(locationStorage, locationConn);

        super.activate(dbLocationCached, propertyService);
    }
    
    @Override
    public void deactivate()
    {
    	dbLocationCached.deactivate();
    }

    protected void bindDatabaseConnection(DatabaseService conn)
    {
        this.databaseService = conn;
    }

    protected void bindPropertyService(PropertyService propertyService)
    {
        this.propertyService = propertyService;
    }

    protected void bindGeoLocationService(GeoLocationService geoService)
    {
        this.geoService = geoService;
    }

    @Override
    public String getHelp()
    {
        // Returns null as the help text.
        return null;
    }
}
