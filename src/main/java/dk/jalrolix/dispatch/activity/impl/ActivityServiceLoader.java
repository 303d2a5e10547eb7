/*
 * Builds an ActivityLogServiceOSGi by hand, passing each supplied collaborator to its matching
 * bind method, and hands it back as an ActivityLogService, so the service can be wired without a
 * container.
 */
package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.au.perpos.core.database.DatabaseService;

public class ActivityServiceLoader {

    /**
     * Each of the twelve parameters goes to exactly one bind call, and no argument is checked, so
     * a null is passed through to its bind method as it stands.
     */
    public static ActivityLogService load(CustomerService customerService, EmployeeService employeeService, ServiceAgreementService serviceAgreementService, RotaCalendar routeCalendar, DatabaseService conn, GeoDistanceService distanceService, PropertyService propertyService, RotaService rotaService, RouteService routeService, DayRouteService dayRouteService, LocationService locationService, CalendarService calendarService) {

        // A fresh instance per call, so two calls never share bound services.
        ActivityLogServiceOSGi s = new ActivityLogServiceOSGi();
        s.bindLocationService(locationService);
        s.bindCustomerService(customerService);
        s.bindEmployeeService(employeeService);
        s.bindServiceAgreementService(serviceAgreementService);
        s.bindCalendarService(calendarService);
        s.bindRouteCalendar(routeCalendar);
        s.bindDatabaseConnection(conn);
        s.bindGeoDistanceService(distanceService);
        s.bindPropertyService(propertyService);
        s.bindRotaService(rotaService);
        s.bindRouteService(routeService);
        s.bindDayRouteService(dayRouteService);

        // Returned only after every bind call has run.
        return s;
    }

}
