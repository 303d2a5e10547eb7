/*
 * Builds a GeoDistanceServiceOSGi by binding the database, the location service and the property
 * service to it, then returns it as a GeoDistanceService.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class GeoDistanceServiceLoader {

    public static GeoDistanceService load(DatabaseService databaseService, GeoLocationService geoLocationService, PropertyService propertyService) {
        GeoDistanceServiceOSGi s = new GeoDistanceServiceOSGi();
        s.bindDatabaseConnection(databaseService);
        s.bindGeoLocationService(geoLocationService);
        s.bindPropertyService(propertyService);
        return s;
    }
}
