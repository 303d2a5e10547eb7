/*
 * Builds a day route service without a container by creating the module and handing it its four
 * collaborators through the bind methods; load does not call the no-argument activate, which is
 * what builds the storage from them.
 */
package dk.jalrolix.dispatch.dayroute.impl;

import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.au.perpos.core.database.DatabaseService;

public class DayRouteServiceLoader {
	
	public static DayRouteService load(EmployeeService employeeService, 
	        							 RouteService routeService, 
	        							 DatabaseService databaseService,
	        							 PropertyService propertyService) {
		DayRouteServiceOSGi s = new DayRouteServiceOSGi();
		s.bindEmployeeService(employeeService);
		s.bindDatabaseConnection(databaseService);
		s.bindPropertyService(propertyService);
		s.bindRouteService(routeService);

		return s;
	}

}
