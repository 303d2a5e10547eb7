/*
 * Turns the row data of a day-route report into one JSON object of the form {"header": {...},
 * "visits": [...]}. What goes into the rows comes entirely from the inherited extractData. This
 * class only converts each row map to a JSONObject and splits the first row off as the header.
 */
package dk.jalrolix.dispatch.reporting.impl;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.reporting.ReportJSON;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;

import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generate a report of a dayroute at a certain date as List of JSON objects.
 * First element is a header with general information for the report.
 * Remaining elements are details for each single visit.
 */
public class DayRouteReportJSON extends SimpleDayRouteReport implements ReportJSON {

    @MultiTenantSafe
    private static final Pattern ZIP_CODE = Pattern
            .compile(".*\\W(\\d{4})\\W+[A-z]+.*");

    /**
     * Constructor
     *
     * @param dayRoute
     * @param route
     * @param geoDistanceService
     * @param propertyService
     * @param customerProvider
     */
    public DayRouteReportJSON(DayRoute dayRoute, Route route, GeoDistanceService geoDistanceService, PropertyService propertyService, 
            ActivityLogService activityLog, CustomerService customerProvider, EmployeeService segmentProvider, RouteService routeProvider, 
            ResourceProvider<Location> locationProvider) {
        super(dayRoute, route, geoDistanceService, propertyService, activityLog, customerProvider, segmentProvider, routeProvider, locationProvider);
    }

    @Override
    public JSONObject extractJSON() {

        // Copies each entry into a new JSONObject. An entry that put rejects with a JSONException
        // is logged and left out, so one bad value does not drop the whole row.
        Function<Map<String, ?>, JSONObject> toJSON = (Map<String, ?> map) -> {
            JSONObject json = new JSONObject();
            map.forEach((k, v) -> {
                try {
                    json.put(k, v);
                } catch (JSONException e) {
                    log.log(Level.WARNING, "Could not add attribute to report, id=" + k + ", value=" + v + ", msg=" + e.getMessage());
                }
            });
            return json;
        };

        // The rows are copied into a LinkedList so the first row can be removed. extractData must
        // return at least the header row, because removeFirst on an empty list throws
        // NoSuchElementException, which the JSONException handler below does not catch.
        LinkedList<Map<String, ?>> data = new LinkedList<>(extractData(false));
        JSONObject report = new JSONObject();
        JSONArray visits = new JSONArray();
        try {
            // The visits array is attached before it is filled, and the loop below still fills it
            // because the report holds that same array. If either put fails, a warning is logged
            // and the partial report is still returned.
            report.put("header", toJSON.apply(data.removeFirst()));
            report.put("visits", visits);
        } catch (JSONException e) {
            log.log(Level.WARNING, "Could not setup report", e);
        }
        // Rows after the header become visits in the order extractData produced them.
        for (Map<String, ?> m : data) {
            visits.put(toJSON.apply(m));
        }
        return report;
    }
}
