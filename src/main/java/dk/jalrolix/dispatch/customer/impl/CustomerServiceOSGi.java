/*
 * Customer service module that wires its storage on activation. It opens a SQL connection for
 * customers, wraps a CustomerDatabase in a CustomerCache that listens for geo location updates,
 * and sizes the caches from environment properties. It then registers the raw database with the
 * DatabaseService and schedules a preload. The bind methods must run first, because activate reads
 * the geo, property and database services they store.
 */
package dk.jalrolix.dispatch.customer.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.au.perpos.core.database.DatabaseService;

public class CustomerServiceOSGi extends CustomerServiceImpl implements CommandProvider, ServerModule {

    private GeoLocationService geoService;

    private PropertyService propertyService;

    private DatabaseService databaseService;

    /**
     * Set in activate; the base service and the preload task both use this cached wrapper rather
     * than the raw database.
     */
    private ResourceStorageCache<Customer> dbCustomerCached;

    @Override
    public void activate() {

        PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
        ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);

        SQLDatabase customerConn = SQLDatabaseFactory.getConnection(Customer.class, propertyService);
        CustomerDatabase dbCustomer = new CustomerDatabase(customerConn, geoService);

        // Geo location update events from this stream drive the eviction of customers that
        // reference a changed location.
        dbCustomerCached = new CustomerCache(dbCustomer, geoService.resourceUpdated(), propertyUtils);

        // Missing properties fall back to -1 for the main cache size, while the expiry comes from
        // the admin.customer cache setting.
        dbCustomerCached.setCacheSize(
                propertyUtils.getInt("dk.jalrolix.dispatch.admin.customercachesize", -1), // default cache size
                cacheUtil.getExpireAfterAccessDuration("admin.customer"));
        // The cache for lookups by external reference holds 1000 entries unless overridden.
        dbCustomerCached.setCacheBySourceSize(ExternalResource.class,
                propertyUtils.getInt("dk.jalrolix.dispatch.admin.customerbysourcecachesize", 1000));
        // The resource group cache window defaults to 0.
        dbCustomerCached.useResourceGroupCache(
                propertyUtils.getInt("dk.jalrolix.dispatch.admin.customer.cachefilterwindow", 0));

        // Internal component listeners.
        databaseService.activate(dbCustomer, customerConn);

        // Preload cached resources during start up.
        addPreloadTask(() -> {
            // Runs later as a registered preload task instead of inside activate itself.
            dbCustomerCached.preLoadResources(true);
        });

        // Hands the cached storage to the base service, so its reads go through the cache.
        super.activate(dbCustomerCached, propertyService);
    }

    protected void bindDatabaseConnection(DatabaseService conn) {
        this.databaseService = conn;
    }

    protected void bindGeoLocationService(GeoLocationService geoService) {
        this.geoService = geoService;
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    @Override
    public String getHelp() {
        return "\n---Customer Service --\n";
    }

}
