/*
 * Builds a customer service outside a component container by handing its three dependencies to the
 * bind methods of a new CustomerServiceOSGi.
 */
package dk.jalrolix.dispatch.customer.impl;

import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class CustomerServiceLoader {
    public static CustomerService load(DatabaseService databaseService,
            GeoLocationService geoLocationService,
            PropertyService propertyService) {
        CustomerServiceOSGi service = new CustomerServiceOSGi();
        service.bindDatabaseConnection(databaseService);
        service.bindGeoLocationService(geoLocationService);
        service.bindPropertyService(propertyService);
        // Activation is left to the caller, and because activate reads all three bound fields it
        // must come after this method.
        return service;
    }
}
