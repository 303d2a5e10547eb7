/*
 * Assembles a LocationServiceOSGi outside a component container by calling its three bind methods
 * in turn. It returns the service without calling activate, so storage and cache are not yet
 * built.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class LocationServiceLoader
{
    public static LocationService load(DatabaseService databaseService, PropertyService propertyService, GeoLocationService geoService)
    {
        LocationServiceOSGi service = new LocationServiceOSGi();
        service.bindDatabaseConnection(databaseService);
        service.bindPropertyService(propertyService);
        service.bindGeoLocationService(geoService);
        return service;
    }
}
