/*
 * Assembles the web-service handler for one tenant. It creates a WebservicesOSGi scoped to the
 * tenant id taken from the property service, passes every collaborating service to the matching
 * bind method, and returns the result typed only as WebServiceHandler. The method keeps no state
 * of its own; all wiring lives in the returned object, so each call yields an independent handler.
 * Callers therefore get only the registration and enable/disable operations of the interface, not
 * the bind methods.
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
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.sla.SLAService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import org.osgi.service.http.HttpService;

public class WebserviceLoader {
	/**
	 * Static factory used in place of OSGi injection: callers pass in the services they already
	 * hold. propertyService is dereferenced before any binding happens, so a null one fails with a
	 * NullPointerException before the handler exists. The other arguments go to their bind methods
	 * without being checked here.
	 */
	public static WebServiceHandler load(ActivityLogService activityService, CustomerService customerService,
			EmployeeService employeeService, ServiceAgreementService serviceAgreementService,
			DeliveryGroupService deliveryGroupService, CalendarService calendarService,
			GeoDistanceService geoDistanceService, HttpService httpService,
			NoteService notesService, PropertyService propertyService,
			ResourceGroupService resourceGroupService, RotaService rotaService, RouteService routeService,
			RouteGroupService routeGroupService,
			UserAuthenticationService userAuthenticationService,
			ValidationService validationService, SLAService slaService,
			CommandService commandService, DayRouteService dayRouteService,
			GeoLocationService geoLocationService,
			RouteCalendar routeCalendar,
			LocationService locationService) {
		// The tenant id is read once here and given to the constructor, ahead of all the bind
		// calls.
		WebservicesOSGi webServiceHandler = new WebservicesOSGi(propertyService.getTenantId());
		webServiceHandler.bindCommandService(commandService);
		webServiceHandler.bindActivityService(activityService);
		webServiceHandler.bindCustomerService(customerService);
		webServiceHandler.bindEmployeeService(employeeService);
		webServiceHandler.bindServiceAgreementService(serviceAgreementService);
		webServiceHandler.bindDeliveryGroupService(deliveryGroupService);
		webServiceHandler.bindRouteCalendar(routeCalendar);
		webServiceHandler.bindCalendarService(calendarService);
		webServiceHandler.bindGeoLocationService(geoLocationService);
		webServiceHandler.bindGeoDistanceService(geoDistanceService);
		webServiceHandler.bindHttpService(httpService);
		webServiceHandler.bindNotesService(notesService);
		webServiceHandler.bindPropertyService(propertyService);
		webServiceHandler.bindResourceGroupService(resourceGroupService);
		webServiceHandler.bindRotaService(rotaService);
		webServiceHandler.bindRouteService(routeService);
		webServiceHandler.bindDayRouteService(dayRouteService);
		webServiceHandler.bindRouteGroupService(routeGroupService);
		webServiceHandler.bindUserAuthenticationService(userAuthenticationService);
		webServiceHandler.bindValidationService(validationService);
		webServiceHandler.bindSLAService(slaService);
		webServiceHandler.bindLocationService(locationService);
		// Every bind call has run before the handler is returned, so callers never see a partly
		// wired instance.
		return webServiceHandler;
	}
}
