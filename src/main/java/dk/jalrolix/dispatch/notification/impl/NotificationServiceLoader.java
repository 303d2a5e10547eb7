/*
 * Builds and wires the notification module for the server's module loader. The static load creates
 * a NotificationServiceOSGi and passes each dependency to its bind method. It does not call
 * activate, which reads those bound fields, so activation has to follow. The ServerModuleLoader
 * override receives the full set of server services, uses eleven of them and ignores the rest,
 * including the tenant id.
 */
package dk.jalrolix.dispatch.notification.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.core.loader.ServerModuleLoader;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.management.JobScheduleManager;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.sla.SLAService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

public class NotificationServiceLoader implements ServerModuleLoader {
	/**
	 * Static entry that can be called directly with only the dependencies the notification module
	 * needs; the parameter order differs from the bind order, so callers must follow the parameter
	 * list.
	 */
	public static NotificationServiceOSGi load(CustomerService customerService,
			ServiceAgreementService serviceAgreementService, RouteCalendar routeCalendar,
			DatabaseService databaseService, NoteService notesService, PropertyService propertyService,
			RotaService rotaService, RouteService routeService, UserAuthenticationService userAuthenticationService,
			WebServiceHandler webservice, DayRouteService dayRouteService) {
		// Bind order does not matter, since each bind only stores a field; activate is what
		// consumes them.
		NotificationServiceOSGi s = new NotificationServiceOSGi();

		s.bindServiceAgreementService(serviceAgreementService);
		s.bindCustomerService(customerService);

		s.bindRouteCalendar(routeCalendar);

		s.bindDatabaseConnection(databaseService);

		s.bindNoteService(notesService);

		s.bindPropertyService(propertyService);

		s.bindRotaService(rotaService);

		s.bindRouteService(routeService);

		s.bindDayRouteService(dayRouteService);

		s.bindUserAuthenticationService(userAuthenticationService);

		s.bindWebServiceHandler(webservice);

		// The returned module is bound but inactive; its storage, buffer and event handlers exist
		// only once activate runs.
		return s;
	}

	@Override
	public ServerModule load(String tenantId, ActivityLogService activityService, CustomerService customerService,
			EmployeeService employeeService, ServiceAgreementService serviceAgreementService,
			DeliveryGroupService deliveryGroupService, RouteCalendar routeCalendar, CalendarService calendarService,
			ClusterService clusterService, DatabaseService databaseService, GeoLocationService geoLocationService,
			GeoDistanceService geoDistanceService, JobScheduleManager jobScheduleManager,
			PropertyService propertyService, ResourceGroupService resourceGroupService, RotaService rotaService,
			SLAService slaService, ValidationService validationService, WebServiceHandler webservice,
			RouteService routeService, RouteGroupService routeGroupService, NoteService notesService,
			UserAuthenticationService userAuthenticationService, CommandService commandService,
			DayRouteService dayRouteService, LocationService locationService, Translator translator) {
		// Forwards to the static load; services such as employee, cluster, geo and translator are
		// dropped, and tenantId has no effect on the module built.
		return load(customerService, serviceAgreementService, routeCalendar, databaseService, notesService,
				propertyService, rotaService, routeService, userAuthenticationService, webservice, dayRouteService);
	}

}
