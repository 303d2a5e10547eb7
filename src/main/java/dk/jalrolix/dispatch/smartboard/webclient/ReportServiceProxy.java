/*
 * Serves day-route reports for a client that may or may not be online. The report for a list of
 * header ids is fetched from the server with an authenticated GET, using the host and online flag
 * that setOnline stores as shared state, so setOnline must be called before that fetch can
 * succeed. If fetching or parsing fails, the error is logged and the wrapped ReportService builds
 * the report locally. The other report methods pass straight through to the wrapped service.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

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
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.web.WebClient;
import dk.au.perpos.core.webservice.client.Client;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches day-route reports from the server. If the fetch fails, it falls back to the wrapped
 * ReportService.
 */
public class ReportServiceProxy implements ReportService, WebClient {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected final Logger log;
    /**
     * Starts false, so until setOnline passes true both checkOnlineStatus and the header-id report
     * throw OnlineException.
     */
    private boolean online;
    /**
     * Written only by setOnline and used as the prefix of the report URL.
     */
    protected String host;
    /**
     * Used only as the fallback when the server request fails.
     */
    private ReportService reportService;

    public ReportServiceProxy(ReportService reportService) {
        log = Logger.getLogger(getClass().getName());
        this.reportService = reportService;
    }

    @Override
    public void setOnline(String host, boolean online) {
        this.host = host;
        this.online = online;
    }

    /**
     * Only the flag is checked; a null or unreachable host still passes.
     */
    public void checkOnlineStatus() throws OnlineException {
        if (!online) {
            throw new OnlineException();
        }
    }

    @Override
    public void deactivate() {

    }

    public void generateDayReport(LocalDate date, File file) throws IOException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ReportJSON generateReportJSON(DayRoute dayRoute, Route route, CustomerService customerService,
            EmployeeService employeeService, RouteService routeService, GeoDistanceService geoDistanceService,
            PropertyService propertyService, ActivityLogService activityLogService,
            ResourceProvider<Location> locationService) {
        // Always delegates to the wrapped service, whatever the online state.
        return reportService.generateReportJSON(dayRoute, route, customerService, employeeService, routeService,
                geoDistanceService, propertyService, activityLogService, locationService);
    }

    @Override
    public void generateDayReport(CustomerService customerService, EmployeeService employeeService,
            RouteCalendar routeCalendar, RouteService routeService, GeoDistanceService geoDistanceService,
            PropertyService propertyService, ActivityLogService activityLogService,
            ResourceProvider<Location> locationService, LocalDate date, File reportFile) throws IOException {
        // Always delegates, so the day report file is built locally even when online.
        reportService.generateDayReport(customerService, employeeService, routeCalendar, routeService,
                geoDistanceService, propertyService, activityLogService, locationService, date, reportFile);
    }

    /**
     * Passes a null employee; since the server request does not carry the employee, only the local
     * fallback ever sees it.
     */
    public JSONObject generateReportJSON(List<DayRouteHeaderId> printedHeaders) throws JSONException {
        return generateReportJSON(printedHeaders, null);
    }

    @Override
    public JSONObject generateReportJSON(List<DayRouteHeaderId> printedHeaders,  Employee requestingEmployee) throws JSONException {
        // When offline this throws instead of falling back. The fallback covers only failures
        // after this check.
        if (!online) {
            throw new OnlineException("No access to server.");
        }

        try {
            // Ids are joined with commas, so ids 7 and 9 give "7,9", sent encoded as "7%2C9". An
            // empty list sends an empty parameter.
            String headerIds = printedHeaders.stream().map(DayRouteHeaderId::getId).collect(Collectors.joining(","));
            String reportUrl = "/smartboard/dayroutes/reports?headerIds=" + URLEncoder.encode(headerIds.toString(), StandardCharsets.UTF_8.name());
            String s = Client.getAuth(host + reportUrl);
            // The body must be a JSON object; a parse error is a JSONException, which the catch
            // below turns into the local fallback.
            JSONObject routesJSON = new JSONObject(s);
            return routesJSON;
        } catch (Exception e) {
            log.log(Level.INFO,"Failed to fetch report from server, falling back to local generation. Message="+e.getMessage());
        }
        // Reached only after a caught failure, and passes through the requesting employee that the
        // server call ignored.
        return reportService.generateReportJSON(printedHeaders, requestingEmployee);
    }

}
