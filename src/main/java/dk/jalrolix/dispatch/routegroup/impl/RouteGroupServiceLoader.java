/*
 * Creates an OSGi route group service outside a container by calling its two bind methods
 * directly. The returned service is not activated here, so the caller must still call activate.
 */
package dk.jalrolix.dispatch.routegroup.impl;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.au.perpos.core.database.DatabaseService;

/**
 * Helper class to simplify the instantiation of RouteGroup services.
 *
 */
public class RouteGroupServiceLoader {

	public static RouteGroupService load(DatabaseService databaseService, PropertyService propertyService) {
		RouteGroupServiceOSGi service = new RouteGroupServiceOSGi();
		service.bindDatabaseConnection(databaseService);
		service.bindPropertyService(propertyService);
		return service;
	}

}
