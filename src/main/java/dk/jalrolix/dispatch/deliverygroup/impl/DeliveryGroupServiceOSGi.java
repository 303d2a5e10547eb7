/*
 * Wires the delivery-group service to its storage and event sources when activated. Dependencies
 * arrive through the bind methods and must all be set before activate. Activate then opens the SQL
 * connection, wraps the database in a configurable cache, registers a preload task, hands the
 * cache to the base activation, and finally connects each registered event rule to the customer
 * update stream. Rules therefore see customer events only after the base class has added them.
 */
package dk.jalrolix.dispatch.deliverygroup.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.storage.DeliveryGroupCache;
import dk.jalrolix.dispatch.deliverygroup.storage.DeliveryGroupDatabase;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.au.perpos.core.database.DatabaseService;

import java.util.Map;

public class DeliveryGroupServiceOSGi extends DeliveryGroupServiceImpl implements CommandProvider, ServerModule {

    /**
     * These three fields are set by the bind methods and stay null until bound; activate uses all
     * of them.
     */
    private PropertyService propertyService;
    private DatabaseService databaseService;

    
	private CustomerService customerService;

    @Override
    public void activate() {
    	PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
    	ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
    	
    	SQLDatabase deliveryConn = SQLDatabaseFactory.getConnection(DeliveryGroup.class, propertyService);
        DeliveryGroupDatabase dbDeliveryGroup = new DeliveryGroupDatabase(deliveryConn);
        // Reads go through this cache, which delegates to dbDeliveryGroup, and it is the cache,
        // not the raw database, that the base service stores.
        ResourceStorageCache<DeliveryGroup> dbDeliveryGroupCached = new DeliveryGroupCache(dbDeliveryGroup, propertyUtils);
        // If the property is absent, the main cache size defaults to -1, and the expiry comes from
        // the "admin.deliverygroup" settings.
        dbDeliveryGroupCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.admin.deliverygroupbysourcecachesize", -1), cacheUtil.getExpireAfterAccessDuration("admin.deliverygroup"));
        // The by-source cache for ExternalResource defaults to 1000 entries, and the group cache
        // filter window defaults to 0.
        dbDeliveryGroupCached.setCacheBySourceSize(ExternalResource.class, propertyUtils.getInt("dk.jalrolix.dispatch.admin.deliverygroupbysourcecachesize", 1000));
        dbDeliveryGroupCached.useResourceGroupCache(propertyUtils.getInt("dk.jalrolix.dispatch.admin.deliverygroup.cachefilterwindow", 0));
        // The database service is given the raw table object and its connection, not the cache.
        databaseService.activate(dbDeliveryGroup, deliveryConn);
        // Preloading is deferred as a task and does not run here.
        addPreloadTask(() -> dbDeliveryGroupCached.preLoadResources(false));
        // This call must come before getEventRules below, because the base activation in
        // DeliveryGroupServiceImpl is where the cleanup rule is added.
        super.activate(dbDeliveryGroupCached, propertyService);
        
        // Maps each source type a rule may listen to onto its event stream. Only Customer is
        // provided, and Map.of yields an immutable map.
        Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = Map.of(
        		Customer.class, customerService.resourceUpdated()
        );

        // Each rule's handlers are connected to the matching stream taken from this map.
        getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));
    }

    protected void bindDatabaseConnection(DatabaseService conn) {
        databaseService = conn;
    }
    
    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    protected void bindCustomerService(CustomerService customerService) {
    	this.customerService = customerService;
    }

    @Override
    public String getHelp() {
        // The help text is only a header, with no commands listed.
        return "\n---DeliveryGroup Service --\n";
    }
}
