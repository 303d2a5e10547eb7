/*
 * Factory that builds one ServerModule for a tenant. Server's builder collects these loaders in
 * order and gives the list to TenantManager.
 */
package dk.jalrolix.dispatch.core.loader;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.command.CommandService;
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

public interface ServerModuleLoader {
    /**
     * Receives the tenant id together with the platform services that a module may depend on, each
     * passed as its own argument, and returns the module built from them. Adding a dependency
     * means changing this signature and every implementation and caller at once, because the order
     * of the arguments is positional.
     */
    ServerModule load(String tenantId,
                      ActivityLogService activityLogService, CustomerService customerService,
                      EmployeeService employeeService, ServiceAgreementService serviceAgreementService,
                      DeliveryGroupService deliveryGroupService,
                      RouteCalendar routeCalendar, CalendarService calendarService,
                      ClusterService clusterService, DatabaseService databaseService,
                      GeoLocationService geoLocationService, GeoDistanceService geoDistanceService,
                      JobScheduleManager jobScheduleManager, PropertyService propertyService,
                      ResourceGroupService resourceGroupService,
                      RotaService rotaService, SLAService slaService,
                      ValidationService validationService, WebServiceHandler webServiceHandler,
                      RouteService routeService, RouteGroupService routeGroupService,
                      NoteService noteService, UserAuthenticationService userAuthenticationService,
                      CommandService commandService, DayRouteService dayRouteService,
                      LocationService locationService, Translator translator);
}
