/*
 * OSGi component that wires the rota to its storage and neighbouring services. The bind methods
 * store the database, service agreement, customer, route and property services, and activate
 * dereferences all of them, so they must all be bound before activate runs. Activation opens an
 * SQL connection, wraps a RotaVisitDatabase in a RotaVisitCache fed by customer and agreement
 * update streams, and registers the database. It then starts RotaImpl with the cached store.
 * Finally it attaches every event rule to the update streams of visits, customers and service
 * agreements.
 */
package dk.jalrolix.dispatch.rota.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.storage.RotaVisitCache;
import dk.jalrolix.dispatch.rota.storage.RotaVisitDatabase;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.au.perpos.core.database.DatabaseService;

import java.util.Map;

/**
 * OSGi service module for the rota.
 */
public class RotaServiceOSGi extends RotaImpl implements CommandProvider, ServerModule {
    
    private DatabaseService databaseService;
    private ServiceAgreementService serviceAgreementService;
    private CustomerService customerService;
    private RouteService routeService;
    private PropertyService propertyService;
    private RotaVisitDatabase rotaVisitDatabase;

    @Override
    public void activate() {
        final PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
        final ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
        
        // The connection is keyed by the RotaVisit class and shared by the visit database and the
        // database service registration below.
        final SQLDatabase conn = SQLDatabaseFactory.getConnection(RotaVisit.class,propertyService);
        rotaVisitDatabase = new RotaVisitDatabase(conn,customerService,serviceAgreementService);
        // The cache also listens to customer and agreement update streams, besides reading through
        // to the database.
        ResourceStorageCache<RotaVisit> dbCached = new RotaVisitCache(rotaVisitDatabase,customerService.resourceUpdated(),serviceAgreementService.resourceUpdated(),propertyUtils);
        // The cache holds up to the configured number of entries, 100000 when the property is
        // absent; the expiry after access is looked up under the "rotavisit" name.
        dbCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.rotavisit.cachesize",100000),cacheUtil.getExpireAfterAccessDuration("rotavisit"));
        // The group cache window defaults to 600000 when the property is unset.
        dbCached.useResourceGroupCache(propertyUtils.getInt("dk.jalrolix.dispatch.rotavisit.cachefilterwindow",600000));
        
        databaseService.activate(rotaVisitDatabase, conn);
        
        // RotaImpl gets the cached store, not the raw database, so rota reads and writes go
        // through the cache.
        super.activate(customerService.resourceUpdated() , propertyService, serviceAgreementService.resourceUpdated(), dbCached, routeService);

        // Each resource class maps to the stream that publishes its updates; rules look up their
        // handlers' types in this fixed map.
        final Map<Class<? extends AbstractResource>,ResourceEventStream<? extends AbstractResource>> streams = Map.of(
                RotaVisit.class,resourceUpdated(),
                Customer.class,customerService.resourceUpdated(),
                ServiceAgreement.class,serviceAgreementService.resourceUpdated());

        // Each rule from RotaImpl gets its handlers bound to the matching streams only after the
        // rota itself is active.
        getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));
    }
    
    protected void bindDatabaseConnection(DatabaseService conn) {
        this.databaseService = conn;
    }

    protected void bindServiceAgreementService(ServiceAgreementService serviceAgreementService) {
        this.serviceAgreementService = serviceAgreementService;
    }

    protected void bindCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    protected void bindRouteService(RouteService routeService) {
        this.routeService = routeService;
    }

    @Override
    public String getHelp() {
        return "";
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }
}
