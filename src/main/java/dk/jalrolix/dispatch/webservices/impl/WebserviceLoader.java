/*
 * Builds a web-service handler for one tenant. It creates a WebservicesOSGi keyed by the tenant id
 * from the property service, passes it each dependency through its bind methods, and returns it as
 * a WebServiceHandler. The one static method takes every dependency as a parameter, so the handler
 * is fully bound before the caller receives it.
 */
package dk.jalrolix.dispatch.webservices.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.sla.SLAService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.webservice.ServletRegistry;

/**
 * Loader for OSGi Webserviceloader
 */
public class WebserviceLoader {

	/**
	 * Every parameter goes straight to a matching bind call. propertyService is dereferenced
	 * before any binding, so it must not be null; the other parameters are bound exactly as they
	 * are given.
	 */
	public static WebServiceHandler load(ActivityLogService activityService, CustomerService customerService,
			EmployeeService employeeService, ServiceAgreementService serviceAgreementService,
			DeliveryGroupService deliveryGroupService, CalendarService calendarService,
			GeoDistanceService geoDistanceService, ServletRegistry servletRegistry, NoteService notesService,
			PropertyService propertyService, ResourceGroupService resourceGroupService, RotaService rotaService,
			RouteService routeService, RouteGroupService routeGroupService,
			UserAuthenticationService userAuthenticationService, ValidationService validationService, SLAService slaService,
			CommandService commandService, DayRouteService dayRouteService, GeoLocationService geoLocationService,
			RouteCalendar routeCalendar, LocationService locationService,
			ReportService reportService, DutyRosterService dutyRosterService
	) {

		// The tenant id is read before any binding, so the handler is tied to its tenant from
		// construction onward.
		WebservicesOSGi webservicesOSGi = new WebservicesOSGi(propertyService.getTenantId());
		// Each of the 24 parameters is bound exactly once. The binding order differs from the
		// parameter order, so adding a service means adding it both to the signature and to this
		// list.
		webservicesOSGi.bindCommandService(commandService);
		webservicesOSGi.bindActivityService(activityService);
		webservicesOSGi.bindDutyRosterService(dutyRosterService);
		webservicesOSGi.bindCustomerService(customerService);
		webservicesOSGi.bindEmployeeService(employeeService);
		webservicesOSGi.bindServiceAgreementService(serviceAgreementService);
		webservicesOSGi.bindDeliveryGroupService(deliveryGroupService);
		webservicesOSGi.bindRouteCalendar(routeCalendar);
		webservicesOSGi.bindCalendarService(calendarService);
		webservicesOSGi.bindGeoLocationService(geoLocationService);
		webservicesOSGi.bindGeoDistanceService(geoDistanceService);
		webservicesOSGi.bindServletRegistry(servletRegistry);
		webservicesOSGi.bindNotesService(notesService);
		// The property service is bound here as well as being read above for the tenant id.
		webservicesOSGi.bindPropertyService(propertyService);
		webservicesOSGi.bindResourceGroupService(resourceGroupService);
		webservicesOSGi.bindRotaService(rotaService);
		webservicesOSGi.bindRouteService(routeService);
		webservicesOSGi.bindDayRouteService(dayRouteService);
		webservicesOSGi.bindRouteGroupService(routeGroupService);
		webservicesOSGi.bindUserAuthenticationService(userAuthenticationService);
		webservicesOSGi.bindValidationService(validationService);
		webservicesOSGi.bindSLAService(slaService);
		webservicesOSGi.bindLocationService(locationService);
		webservicesOSGi.bindReportService(reportService);
		// The configured WebservicesOSGi itself is returned, typed as a WebServiceHandler.
		return webservicesOSGi;
	}
}
