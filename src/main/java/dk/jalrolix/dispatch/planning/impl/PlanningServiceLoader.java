/*
 * Builds a PlanningService outside a component container. It creates one PlanningServiceOSGi and
 * hands it every collaborator through its bind methods, then returns it. Each of the seventeen
 * parameters is passed to exactly one bind call. Because every call makes a new instance, callers
 * that need one shared planning service must keep the result themselves.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.planning.PlanningService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;

public class PlanningServiceLoader {
    /**
     * The binds follow their own order rather than the parameter order. Any argument is passed on
     * as given, with no null checks here.
     */
    public static PlanningService load(GeoLocationService geoLocationService,
            GeoDistanceService geoDistanceService, PropertyService propertyService,
            ResourceGroupService resourceGroupService, CustomerService customerService,
            EmployeeService employeeService, ServiceAgreementService serviceAgreementService,
            RotaCalendar routeCalendar, RotaService rotaService, RouteService routeService,
            DayRouteService dayRouteService, CommandService commandService,
            ActivityLogService activityLogService, DutyRosterService dutyRosterService,
            CalendarService calendarService, ValidationService validationService,
            LocationService locationService) {
        // A new instance for every call, with no state kept in the loader.
        var s = new PlanningServiceOSGi();
        s.bindPropertyService(propertyService);
        s.bindResourceGroupService(resourceGroupService);
        s.bindCustomerService(customerService);
        s.bindEmployeeService(employeeService);
        s.bindServiceAgreementService(serviceAgreementService);
        s.bindRouteCalendar(routeCalendar);
        s.bindCalendarService(calendarService);
        s.bindLocationService(locationService);
        s.bindGeoLocationService(geoLocationService);
        s.bindGeoDistanceService(geoDistanceService);
        s.bindRotaService(rotaService);
        s.bindRouteService(routeService);
        s.bindDayRouteService(dayRouteService);
        s.bindCommandService(commandService);
        s.bindActivityLogService(activityLogService);
        s.bindDutyRosterService(dutyRosterService);
        s.bindValidationService(validationService);
        // The caller gets the result only as the PlanningService interface.
        return s;
    }
}
