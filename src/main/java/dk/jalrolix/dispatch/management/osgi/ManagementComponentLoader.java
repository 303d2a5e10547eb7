/*
 * Wires a ManagementComponent by hand: it creates the component and passes each of the sixteen
 * supplied services to the matching bind method. The component's other two fields, manager and
 * properties, are still null afterwards. The caller must therefore call activate() before using
 * commands, scheduleJob or deactivate. A null argument is stored as null and only fails when the
 * component later uses that service.
 */
package dk.jalrolix.dispatch.management.osgi;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

public class ManagementComponentLoader {

	/**
	 * Takes the same sixteen services the component has bind methods for. The order of the bind
	 * calls below does not matter, because each one only sets its own field.
	 */
	public static ManagementComponent load(CustomerService customerService, EmployeeService employeeService,
			ServiceAgreementService serviceAgreementService, RouteCalendar routeCalendar, Rota rota, ClusterService clusterService,
			NoteService noteService, PropertyService propertyService, ReportService reportService, RouteService routeService, 
			UserAuthenticationService userService, ValidationService validationService, GeoDistanceService geoDistanceService,
			ActivityLogService activityLogService, DayRouteService dayRouteService, LocationService locationService) {
		// Uses the no-argument constructor, so every service field starts null until its bind
		// call.
		ManagementComponent managementComponent = new ManagementComponent();
		managementComponent.bindCustomerService(customerService);
		managementComponent.bindEmployeeService(employeeService);
		managementComponent.bindServiceAgreementService(serviceAgreementService);
		managementComponent.bindRouteCalendar(routeCalendar);
		managementComponent.bindRota(rota);
		managementComponent.bindClusterService(clusterService);
		managementComponent.bindNoteService(noteService);
		managementComponent.bindPropertyService(propertyService);
		managementComponent.bindReportService(reportService);
		managementComponent.bindRouteService(routeService);
		managementComponent.bindDayRouteService(dayRouteService);
		managementComponent.bindUserAuthenticationService(userService);
		managementComponent.bindValidationService(validationService);
		managementComponent.bindLocationService(locationService);
		managementComponent.bindGeoDistanceService(geoDistanceService);
		managementComponent.bindActivityLogService(activityLogService);
		// Returns the component unactivated; activate() is left to the caller.
		return managementComponent;
	}

}
