/*
 * Assembles a RouteCalendarOSGi by hand, calling each bind method with the given services and
 * returning the result as a RotaCalendar.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.au.perpos.core.database.DatabaseService;

public class RouteCalendarLoader {
	/**
	 * The returned calendar is not activated. Its activate method reads the bound services, so the
	 * caller must call activate before the calendar is used.
	 */
	public static RotaCalendar load(CustomerService customerService,ServiceAgreementService serviceAgreementService, DatabaseService databaseService, 
			PropertyService propertyService, RotaService rotaService, RouteService routeService, DayRouteService dayRouteService) {
		RouteCalendarOSGi routeCalendar = new RouteCalendarOSGi();
		routeCalendar.bindCustomerService(customerService);
		routeCalendar.bindServiceAgreementService(serviceAgreementService);
		routeCalendar.bindDatabaseConnection(databaseService);
		// Binding the property service also derives the cancellation service that activate later
		// passes on.
		routeCalendar.bindPropertyService(propertyService);
		routeCalendar.bindRotaService(rotaService);
		routeCalendar.bindRouteService(routeService);
		routeCalendar.bindDayRouteService(dayRouteService);
		return routeCalendar;
		
	}

}
