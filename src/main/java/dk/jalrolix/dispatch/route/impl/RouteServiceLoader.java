/*
 * Builds the OSGi route service outside a container by binding its four services by hand. It does
 * not call activate(), which reads these bindings, so callers must call it before use.
 */
package dk.jalrolix.dispatch.route.impl;

import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.au.perpos.core.database.DatabaseService;

public class RouteServiceLoader {

	public static RouteService load(
			EmployeeService employeeService, RouteGroupService routeGroupService,
			DatabaseService databaseService, PropertyService propertyService) {

		RouteServiceOSGi s = new RouteServiceOSGi();
		s.bindEmployeeService(employeeService);
		s.bindRouteGroupService(routeGroupService);
		s.bindDatabaseConnection(databaseService);
		s.bindPropertyService(propertyService);
		return s;	
	}
}
