/*
 * Builds a calendar service by creating a CalendarServiceOSGi and binding all eight services into
 * it. The service is returned without activate being called. Its calendar registry therefore stays
 * empty until the caller runs activate().
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;

public class CalendarServiceLoader {
	public static CalendarService load(CustomerService customerService, EmployeeService employeeService,
			ServiceAgreementService serviceAgreementService, PropertyService propertyService,
			RotaService rotaService, RouteService routeService, DayRouteService dayRouteService,
			RouteCalendar routeCalendarService) {
		CalendarServiceOSGi s = new CalendarServiceOSGi();

		s.bindCustomerService(customerService);
		s.bindEmployeeService(employeeService);
		s.bindServiceAgreementService(serviceAgreementService);
		s.bindPropertyService(propertyService);
		s.bindRotaService(rotaService);
		s.bindRouteService(routeService);
		s.bindDayRouteService(dayRouteService);
		// This calendar becomes the default calendar and is the first one registered when activate
		// runs.
		s.bindRouteCalendar(routeCalendarService);
		return s;
	}

}
