/*
 * Gives tests one shared service server for tenant t1, started by the first get() call and kept
 * for the rest of the JVM. start sets the release variant and starts a TestServer in a new
 * temporary home. SympaServiceLoader and this object go in as module loaders. start then logs in
 * once and keeps the base URL and key that get(path) uses. Because this object is a loader, the
 * server hands it the tenant's services through load. load stores each service in a public field,
 * so tests can call the services directly as well as over HTTP.
 */
package dk.jalrolix.dispatch.sympa;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.TestServer;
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
import dk.jalrolix.dispatch.sympa.impl.SympaServiceLoader;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * One Sympa service server per test run, started as ServiceServer starts it (the server with
 * SympaServiceLoader), tenant t1 on a free port with SQLite in a temporary home. It also takes
 * the tenant's services the way every server module gets them, for the client-side tests.
 */
public final class SympaTestServer implements ServerModuleLoader {

    /**
     * Set only after start succeeds, so a failed start leaves it null and the next get() tries
     * again.
     */
    private static SympaTestServer instance;

    /**
     * One HttpClient shared by all get(path) calls.
     */
    public final HttpClient http = HttpClient.newHttpClient();
    public String base;
    public String key;

    public ActivityLogService activityLogService;
    public CustomerService customerService;
    public EmployeeService employeeService;
    public ServiceAgreementService serviceAgreementService;
    public DeliveryGroupService deliveryGroupService;
    public RouteCalendar routeCalendar;
    public CalendarService calendarService;
    public GeoLocationService geoLocationService;
    public GeoDistanceService geoDistanceService;
    public PropertyService propertyService;
    public ResourceGroupService resourceGroupService;
    public RotaService rotaService;
    public ValidationService validationService;
    public RouteService routeService;
    public RouteGroupService routeGroupService;
    public NoteService noteService;
    public UserAuthenticationService userAuthenticationService;
    public CommandService commandService;
    public DayRouteService dayRouteService;
    public LocationService locationService;

    /**
     * synchronized so tests running at the same time start at most one server.
     */
    public static synchronized SympaTestServer get() throws Exception {
        if (instance == null) {
            SympaTestServer s = new SympaTestServer();
            s.start();
            instance = s;
        }
        return instance;
    }

    private void start() throws Exception {
        // Set before the server starts, so the start already runs under the PlanAService variant.
        Release.setVariant(Release.Variant.PlanAService);
        // This object goes in as a second loader so that load receives t1's services while the
        // server starts.
        base = new TestServer(Files.createTempDirectory("sympa-server"), "t1").start(new SympaServiceLoader(), this).url;
        // One login for the whole run; every get(path) sends this key.
        key = TestServer.login(base);
    }

    /**
     * Sends a GET to base + path with the key in the TestServer.KEY header and parses the body as
     * a JSON object. Any status other than 200 throws an IOException whose message is the status,
     * a space and the body.
     */
    public JSONObject get(String path) throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + path)).header(TestServer.KEY, key).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) {
            throw new IOException(r.statusCode() + " " + r.body());
        }
        return new JSONObject(r.body());
    }

    /**
     * Called by the server with a tenant's services; only t1 is started, so the fields end up
     * holding t1's. The cluster, database, job schedule, SLA, web service and translator arguments
     * are not kept.
     */
    @Override
    public ServerModule load(String tenantId, ActivityLogService activityLogService, CustomerService customerService,
            EmployeeService employeeService, ServiceAgreementService serviceAgreementService,
            DeliveryGroupService deliveryGroupService, RouteCalendar routeCalendar, CalendarService calendarService,
            ClusterService clusterService, DatabaseService databaseService, GeoLocationService geoLocationService,
            GeoDistanceService geoDistanceService, JobScheduleManager jobScheduleManager,
            PropertyService propertyService, ResourceGroupService resourceGroupService, RotaService rotaService,
            SLAService slaService, ValidationService validationService, WebServiceHandler webServiceHandler,
            RouteService routeService, RouteGroupService routeGroupService, NoteService noteService,
            UserAuthenticationService userAuthenticationService, CommandService commandService,
            DayRouteService dayRouteService, LocationService locationService, Translator translator) {
        this.activityLogService = activityLogService;
        this.customerService = customerService;
        this.employeeService = employeeService;
        this.serviceAgreementService = serviceAgreementService;
        this.deliveryGroupService = deliveryGroupService;
        this.routeCalendar = routeCalendar;
        this.calendarService = calendarService;
        this.geoLocationService = geoLocationService;
        this.geoDistanceService = geoDistanceService;
        this.resourceGroupService = resourceGroupService;
        this.rotaService = rotaService;
        this.validationService = validationService;
        this.routeService = routeService;
        this.routeGroupService = routeGroupService;
        this.noteService = noteService;
        this.userAuthenticationService = userAuthenticationService;
        this.commandService = commandService;
        this.dayRouteService = dayRouteService;
        this.locationService = locationService;
        this.propertyService = propertyService;
        // The module returned has an empty body: this loader only collects services and adds
        // nothing to the server.
        return () -> { };
    }
}
