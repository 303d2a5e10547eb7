/*
 * Builds an EmployeeServiceOSGi outside a container by handing the four services to its bind
 * methods. It does not call activate and leaves that to the caller. Because activate reads every
 * bound service, the binding has to happen first.
 */
package dk.jalrolix.dispatch.employee.impl;

import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

public class EmployeeServiceLoader {

	
	public static EmployeeService load(DatabaseService databaseService, GeoLocationService geoLocationService, PropertyService propertyService, UserAuthenticationService userAuthenticationService) {
		EmployeeServiceOSGi service = new EmployeeServiceOSGi();
		service.bindDatabaseConnection(databaseService);
		service.bindGeoLocationService(geoLocationService);
		service.bindPropertyService(propertyService);
		service.bindUserAuthenticationService(userAuthenticationService);
		return service;
	}
}
