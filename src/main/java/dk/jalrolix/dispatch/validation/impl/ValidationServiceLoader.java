/*
 * Assembles a ValidationServiceOSGi outside a container by calling every one of its bind methods
 * with the given services and returning it typed as ValidationService.
 */
package dk.jalrolix.dispatch.validation.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.au.perpos.core.database.DatabaseService;

public class ValidationServiceLoader {
	public static ValidationService load(
			ActivityLogService activityLogService,
			CustomerService customerService,
			EmployeeService employeeService,
			ServiceAgreementService serviceAgreementService,
			CalendarService calendarService,
			DatabaseService databaseService,
			GeoLocationService geoLocationService,
			PropertyService propertyService,
			RotaService rotaService,
			RouteService routeService,
			DayRouteService dayRouteService) {
		ValidationServiceOSGi s = new ValidationServiceOSGi();
		s.bindActivityLogService(activityLogService);
		s.bindCustomerService(customerService);
		s.bindEmployeeService(employeeService);
		s.bindServiceAgreementService(serviceAgreementService);
		s.bindCalendarService(calendarService);
		s.bindDatabaseConnection(databaseService);
		s.bindGeoLocationService(geoLocationService);
		// Contract, module and qualification services are not parameters here; the instance
		// derives them from the property service, qualifications when it is bound and the other
		// two in activate.
		s.bindPropertyService(propertyService);
		s.bindRotaService(rotaService);
		s.bindRouteService(routeService);
		s.bindDayRouteService(dayRouteService);
		// activate is not called here, so the caller must invoke it before use; it dereferences
		// the property and database services bound above.
		return s;
	}
}
