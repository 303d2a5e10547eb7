/*
 * Builds JSON reports of day routes. Each report is a DayRouteReportJSON created for one day route
 * and its route, and the results are gathered under a "routes" array. generateReportJSON for a
 * list of headers uses the services bound at construction. generateDayReport takes every service
 * as a parameter, walks all routes active on a date and writes the result to a file.
 */
package dk.jalrolix.dispatch.reporting.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.reporting.ReportJSON;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default report service writing day reports as JSON
 */
public class DefaultReportService implements ReportService  {
    
    private final Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * These fields are set only by the eight-argument constructor and read only by
     * generateReportJSON for a list of headers; generateDayReport's parameters shadow all eight.
     */
    private CustomerService customerService;
    private EmployeeService employeeService;
    private RouteService routeService;
    private GeoDistanceService geoDistanceService;
    private PropertyService propertyService;
    private ActivityLogService activityLogService;
    private ResourceProvider<Location> locationService;
    private RouteCalendar routeCalendar;

    /**
     * Leaves every service null. This suits generateDayReport and the single-route
     * generateReportJSON, since both take their services as parameters, but the list overload
     * needs the other constructor.
     */
    public DefaultReportService() {
    }

    /**
     * A report service bound to the services it reports from, as generateReportJSON for a list of
     * day routes needs.
     */
    public DefaultReportService(CustomerService customerService, EmployeeService employeeService,
            RouteService routeService, GeoDistanceService geoDistanceService, PropertyService propertyService,
            ActivityLogService activityLogService, ResourceProvider<Location> locationService,
            RouteCalendar routeCalendar) {
        this.customerService = customerService;
        this.employeeService = employeeService;
        this.routeService = routeService;
        this.geoDistanceService = geoDistanceService;
        this.propertyService = propertyService;
        this.activityLogService = activityLogService;
        this.locationService = locationService;
        this.routeCalendar = routeCalendar;
    }

    @Override
    public JSONObject generateReportJSON(List<DayRouteHeaderId> printedHeaders, Employee requestingEmployee) throws JSONException {
        // One report per day route that exists, tentative entries left out, in the order asked.
        JSONArray routesArray = new JSONArray();
        // Headers whose route or day route cannot be found are skipped; for headers [A, B] where
        // B's route is unknown, the result holds one report. A JSONException from put propagates
        // to the caller.
        for (DayRouteHeaderId id : printedHeaders) {
            Route route = routeService.getResource(id.routeId());
            DayRoute dayRoute = routeCalendar.getDayRoute(id.routeId(), id.date(), TentativeFilter.exclude);
            if (route != null && dayRoute != null) {
                // Builds each report with the bound services and serializes it at once.
                routesArray.put(generateReportJSON(dayRoute, route, customerService, employeeService, routeService,
                        geoDistanceService, propertyService, activityLogService, locationService).extractJSON());
            }
        }
        JSONObject routesJSON = new JSONObject();
        routesJSON.put("routes", routesArray);
        return routesJSON;
    }

    @Override
    public ReportJSON generateReportJSON(DayRoute dayRoute, Route route, CustomerService customerService,
            EmployeeService employeeService, RouteService routeService,
            GeoDistanceService geoDistanceService, PropertyService propertyService,
            ActivityLogService activityLog, ResourceProvider<Location> locationService) {
        // Nothing is cached here; every call builds a new report object.
        DayRouteReportJSON reportService = new DayRouteReportJSON(dayRoute, route, geoDistanceService, 
                propertyService, activityLog, customerService, employeeService, routeService, locationService);
        return reportService;
    }
    
    @Override
    public void generateDayReport(CustomerService customerService, EmployeeService employeeService,
            RouteCalendar routeCalendar, RouteService routeService, GeoDistanceService geoDistanceService,
            PropertyService propertyService, ActivityLogService activityLogService,
            ResourceProvider<Location> locationService, LocalDate date, File file) throws IOException {

        // The output has the shape {"routes": [report, ...]}, with one entry per active route that
        // has a day route on the date.
        // With no active routes the array is empty.
        JSONArray routesArray = new JSONArray();
        for (Route route : routeService.getResources()) {
            // The calendar is asked only about routes active on the date. An active route with no
            // day route from the lookup, which uses TentativeFilter.exclude, is skipped.
            if (route.isActiveOn(date)) {
                DayRoute dayRoute = routeCalendar.getDayRoute(route.getId(), date, TentativeFilter.exclude);
                if (dayRoute == null) {
                    continue;
                }
                ReportJSON report = generateReportJSON(dayRoute, route, customerService, employeeService, routeService,
                geoDistanceService, propertyService, activityLogService, locationService);
                routesArray.put(report.extractJSON());
            }
        }

        // A JSONException while wrapping the array is logged at SEVERE, and the file is then never
        // opened. An IOException from opening or writing the file is not caught here and reaches
        // the caller. FileWriter replaces any existing content, and try-with-resources closes the
        // writer even when write throws.
        try {
            JSONObject routesJSON = new JSONObject();
            routesJSON.put("routes", routesArray);
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(routesJSON.toString());
            }
        } catch (JSONException e) {
            log.log(Level.SEVERE, "error", e);
        }
    }    
    
}
