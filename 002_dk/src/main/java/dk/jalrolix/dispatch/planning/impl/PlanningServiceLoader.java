/*
 * Builds a planning service outside an OSGi container. It creates a PlanningServiceOSGi and calls
 * each of its bind methods by hand with the given services, much as the container would inject
 * them.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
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

/**
 *
 * Used for running without OSGi.
 */
public class PlanningServiceLoader {

    /**
     * Binds sixteen services and returns the instance without activating it, so the caller must
     * still call activate before getEventRules or any handler is usable. The contract,
     * qualification, planning profile and planning operation services are not parameters because
     * bindPropertyService derives them. The calendar service is only captured in a supplier, so
     * its calendar is looked up later, on each use.
     */
    public static PlanningService load(GeoLocationService geoLocationService, GeoDistanceService geoDistanceService, PropertyService propertyService, ResourceGroupService resourceGroupService, CustomerService customerService, EmployeeService employeeService, ServiceAgreementService serviceAgreementService, RouteCalendar routeCalendar,RotaService rotaService, RouteService routeService, DayRouteService dayRouteService, CommandService commandService, ActivityLogService activityLogService, CalendarService calendarService, ValidationService validationService, LocationService locationService) {

        // The concrete type is the OSGi subclass, so the returned service also carries its
        // activate/deactivate lifecycle and console commands.
        PlanningServiceOSGi s = new PlanningServiceOSGi();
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
        s.bindValidationService(validationService);
        return s;
    }
}
