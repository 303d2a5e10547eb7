/*
 * Supplies report services, building a new DefaultReportService on each call rather than sharing
 * one. The no-argument form is for callers that pass services into each report method. The other
 * form binds the services once, so a list of day route headers can be reported with no services
 * passed.
 */
package dk.jalrolix.dispatch.reporting;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.reporting.impl.DefaultReportService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.RouteService;

/**
 * Report service factory
 */
public class ReportServiceFactory {
    
    /**
     * Returns a new DefaultReportService on every call; no instance is shared.
     */
    public static ReportService getReportService() {
        // No services are bound here, so only the methods that take services as parameters work;
        // the list-based generateReportJSON needs the binding overload.
        return new DefaultReportService();
    }

    /**
     * Returns a new DefaultReportService that reports on day routes from the given services.
     */
    public static ReportService getReportService(CustomerService customerService, EmployeeService employeeService,
            RouteService routeService, GeoDistanceService geoDistanceService, PropertyService propertyService,
            ActivityLogService activityLogService, ResourceProvider<Location> locationService,
            RouteCalendar routeCalendar, Translator translator) {
        // The route service and route calendar bound here resolve each requested header to its
        // route and day route.
        return new DefaultReportService(customerService, employeeService, routeService, geoDistanceService,
                propertyService, activityLogService, locationService, routeCalendar);
    }
    
}
