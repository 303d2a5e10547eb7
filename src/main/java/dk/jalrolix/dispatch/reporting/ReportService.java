package dk.jalrolix.dispatch.reporting;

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
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple report
 * 
 */
public interface ReportService {

    /**
     * Generate a report a route in a given route calendar at a certain date
     */
    public ReportJSON generateReportJSON(DayRoute dayRoute, Route route, CustomerService customerService,
            EmployeeService employeeService, RouteService routeService,
            GeoDistanceService geoDistanceService, PropertyService propertyService,
            ActivityLogService activityLogService, ResourceProvider<Location> locationService);

    /**
     * Generate day report for a given route calendar at a certain date
     */
    public void generateDayReport(CustomerService customerService, EmployeeService employeeService,
            RouteCalendar routeCalendar, RouteService routeService, GeoDistanceService geoDistanceService,
            PropertyService propertyService, ActivityLogService activityLogService,
            ResourceProvider<Location> locationService, LocalDate date, File reportFile) throws IOException;

    /**
     * Generate the reports of the given day routes, as {"routes": [report, ...]}
     */
    public JSONObject generateReportJSON(List<DayRouteHeaderId> printedHeaders, Employee requestingEmployee) throws JSONException;
    
}
