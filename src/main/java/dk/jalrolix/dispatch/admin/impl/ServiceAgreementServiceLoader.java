package dk.jalrolix.dispatch.admin.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

/**
 * Plain Java (non-OSGi) loader for the service agreement service.
 * This Java class should be used to connect the service to a database without
 * using OSGi to bind the DatabaseService.
 */
public class ServiceAgreementServiceLoader {
        
    /**
     * Builds the OSGi implementation and binds the database, geo location, customer and property
     * services by hand, in place of the OSGi container.
     */
    public static ServiceAgreementService load(DatabaseService databaseService, GeoLocationService geoLocationService, CustomerService customerService, PropertyService propertyService) {
        ServiceAgreementServiceOSGi service = new ServiceAgreementServiceOSGi();
        service.bindDatabaseConnection(databaseService);
        service.bindGeoLocationService(geoLocationService);
        service.bindCustomerService(customerService);
        service.bindPropertyService(propertyService);
        return service;
    }
}
