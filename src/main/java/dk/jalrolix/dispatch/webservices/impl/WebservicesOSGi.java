/*
 * Publishes the dispatch domain services as HTTP endpoints, grouped by subdomain under one service
 * root. The bind methods store the injected services. activate() then reads configuration,
 * registers the monitorable services and calls setupServlets. setupServlets builds one shared
 * AccessUtil, collects resource services with their JSON converters, and turns each into servlet
 * handlers held by a per-subdomain ServletManager. Every manager shares one access gate, the
 * accessController supplier. It blocks requests while access is switched off, while any
 * preloadable service is still loading (if configured), or until initializationDone() is called.
 * Console commands change authentication, access logging and blocking at runtime, and isHealthy()
 * combines the gate with each monitored service's health.
 */
package dk.jalrolix.dispatch.webservices.impl;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.basis.MonitorableService;
import dk.jalrolix.dispatch.basis.PreloadableService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.web.CommandJSONUtil;
import dk.jalrolix.dispatch.core.console.CommandInterpreter;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.sla.SLAService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.jalrolix.dispatch.webservices.Webservice;
import dk.jalrolix.dispatch.webservices.WebserviceAccessController;
import dk.jalrolix.dispatch.webservices.auth.RgroupSelectionServlet;
import dk.jalrolix.dispatch.webservices.servlets.ActivityLogServiceServlet;
import dk.jalrolix.dispatch.webservices.servlets.CalendarServiceServlet;
import dk.jalrolix.dispatch.webservices.servlets.ClientLogServlet;
import dk.jalrolix.dispatch.webservices.servlets.DayRouteHeaderServiceServlet;
import dk.jalrolix.dispatch.webservices.servlets.DayRouteReportServiceServlet;
import dk.jalrolix.dispatch.webservices.servlets.GeoDistanceRequestServlet;
import dk.jalrolix.dispatch.webservices.servlets.MonitorServlet;
import dk.jalrolix.dispatch.webservices.servlets.ResourceByDateServlet;
import dk.jalrolix.dispatch.webservices.servlets.ResourceByQueryServlet;
import dk.jalrolix.dispatch.webservices.servlets.ResourceBySourceServlet;
import dk.jalrolix.dispatch.webservices.servlets.ResourceServlet;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.jalrolix.dispatch.webservices.utils.ActivityLogJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.DayRouteHeaderJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.DeliveryGroupJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.DutyDayJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.EmployeeJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoDistanceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoLocationJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.LocationJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.NoteJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.PropertySetJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceGroupJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RotaVisitJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RouteGroupJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RouteJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceAgreementJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ViolationJSONUtil;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.oidc.GenericOidcAuthenticationProvider;
import dk.au.perpos.core.userauthentication.oidc.OidcProviderConfig;
import dk.au.perpos.core.userauthentication.oidc.OnboardingPolicy;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.SecureServletManager;
import dk.au.perpos.core.webservice.ServletManager;
import dk.au.perpos.core.webservice.ServletRegistry;
import dk.au.perpos.core.webservice.UrlTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the web service handler, console command provider, server module and a monitorable
 * service at once, so the same gate flags drive request blocking, console output and health
 * reporting.
 */
public class WebservicesOSGi  implements WebServiceHandler, CommandProvider, ServerModule, MonitorableService {

    
    private final Logger log = Logger.getLogger(WebservicesOSGi.class.getName());
    /**
     * One manager per subdomain, created lazily by getServletManager. Because this is a TreeMap,
     * releaseServlets and the console commands visit the managers in subdomain-name order.
     */
    private final Map<String,ServletManager> managers = new TreeMap<>();
    
    /**
     * Subdomain shared by every generic resource servlet and by the geo distance request handlers.
     */
    private static final String RESOURCE = "resources";
     
    private CommandService commandService;
    private ServiceAgreementService agreementService;
    private EmployeeService employeeService;
    private CustomerService customerService;
    private DeliveryGroupService deliveryGroupService;
    private RouteGroupService routeGroupService;
    private RouteCalendar routeCalendar;
    private DayRouteService dayRouteService;
    private RouteService routeService;
    private ValidationService validationService;
    private CalendarService calendarService;
    private LocationService locationService;
    private GeoLocationService geoLocationService;
    private GeoDistanceService distanceService;
    private ServletRegistry servletRegistry;
    private PropertyService propertyService;
    private ResourceProvider<Role> roleService;
    private ReportService reportService;
    /**
     * Filled without duplicates by registerMonitorableService and handed to the monitor servlet.
     * The same list feeds isHealthy().
     */
    private final Collection<MonitorableService> monitorableServices = new CopyOnWriteArrayList<>();
    /**
     * Insertion-ordered, so activateResourceServices creates servlets in registration order.
     * Putting the same service again replaces its converter but keeps its original position.
     */
    private LinkedHashMap<ResourceService<?>, ResourceJSONUtil<?>> resourceServices  = new LinkedHashMap<>();
    /**
     * Checked in the constructor to have no leading or trailing slash, because getServletManager
     * adds the leading "/" itself.
     */
    private final String serviceRoot;
    private boolean blockAccess = false;
    private boolean disableDuringPreload = true;
    private final Set<PreloadableService> preloadableServices = new HashSet<>();
    private boolean initialized = false;
    /**
     * Returns true when requests must be refused. For example, with blockAccess false, initialized
     * true and one service still preloading, the result is true while disableDuringPreload is
     * true, and false once that service leaves the set.
     */
    private final Supplier<Boolean> accessController = () -> blockAccess || (disableDuringPreload && !preloadableServices.isEmpty()) || !initialized;
    /**
     * Created on the first preloadable registration. Being single-threaded, it runs the preload
     * tasks one after another, in submission order.
     */
    private ExecutorService preloadThread;
    private boolean logging =false;
    private UserAuthenticationService userAuthenticationService;
    private RotaService rotaService;
    private NoteService notesService;
    private ActivityLogService activityService;
    private DutyRosterService dutyRosterService;
    /**
     * Starts from a system property that defaults to "true" in activate(). Only _setLogAccess
     * pushes a value to the secure managers.
     */
    private boolean logaccess;

    private ResourceGroupService resourceGroupService;
    private SLAService slaService;
    private AccessUtil accessUtil;
    /**
     * Webservices that need the AccessUtil. They are kept so that setupServlets can hand them the
     * util once it exists, since a webservice can be registered before activation.
     */
    private final List<WebserviceAccessController> accessControllers = new CopyOnWriteArrayList<>();
    private PropertyUtils propertyUtils;
    /**
     * Set in activate() when the "notes" feature is enabled. When true, the service visit
     * converters receive notesService; otherwise they receive null.
     */
    private boolean piggybagNotes = false;
    /**
     * Read through get() on every getResourceGroups call rather than copied, so each converter
     * override checks the current setting per resource.
     */
    private PropertySetValue<Boolean> enableEmptyResourceGroupFiltering;
    /**
     * Kept outside the managers map, so deactivate() closes it separately and the console commands
     * that loop over managers leave it alone.
     */
    private SecureServletManager authenticationServletManager;

    /**
     * The root must be non-null and slash-free at both ends; for example "api" is accepted, while
     * "/api" or "api/" throws IllegalArgumentException.
     */
    public WebservicesOSGi(String root) {
        if (root == null || root.startsWith("/") || root.endsWith("/")) {
            throw new IllegalArgumentException("invalid root specified root=" + root);
        }
        this.serviceRoot = root;
    }


    
    @Override
    public void activate() {
        // The role provider must be resolved first, because registerMonitorableServices registers
        // it and setupServlets passes it to AccessUtil and to the secure managers.
        roleService = RoleUtil.getRoleProvider(propertyService);
        logaccess = Boolean.parseBoolean(System.getProperty("dk.au.perpos.core.webservice.loguseraccess", "true"));

        enableEmptyResourceGroupFiltering = PropertySetValueMonitor.getBooleanValue(propertyService,
                                                                  "serverconfiguration",
                                                                  "enableEmptyResourceGroupFiltering",
                                                                Boolean.TRUE);
        // This relies on every bind method having run already, since the registered fields are
        // read here and propertyService is used just above.
        registerMonitorableServices();
        // Must come before setupServlets, because the converter constructors there read
        // piggybagNotes.
        if (propertyService.getFeatureMonitor("notes").isEnabled()) {
            piggybagNotes = true;
        }
        setupServlets();
        
    }

    @Override
    public void deactivate() {
        // The subdomain managers are closed and the map is cleared first; the authentication
        // manager, which is not in the map, is closed afterwards.
        releaseServlets();
        authenticationServletManager.close();
        
    }
    
    @SuppressWarnings("unchecked")
    private void registerMonitorableServices() {
        
        registerMonitorableService((MonitorableService) agreementService);
        registerMonitorableService((MonitorableService) employeeService);
        registerMonitorableService((MonitorableService) customerService);
        registerMonitorableService((MonitorableService) deliveryGroupService);
        registerMonitorableService((MonitorableService) routeGroupService);
        registerMonitorableService((MonitorableService) routeCalendar);
        registerMonitorableService((MonitorableService) dayRouteService);
        registerMonitorableService((MonitorableService) routeService);
        registerMonitorableService((MonitorableService) rotaService);
        registerMonitorableService((MonitorableService) validationService);
        registerMonitorableService((MonitorableService)commandService);
        registerMonitorableService((MonitorableService)locationService);
        registerMonitorableService((MonitorableService)geoLocationService);
        registerMonitorableService((MonitorableService)distanceService);
        registerMonitorableService((MonitorableService)propertyService);
        registerMonitorableService((MonitorableService) roleService);
        registerMonitorableService((MonitorableService) resourceGroupService);

        
    }


    /**
     * Synchronized on the same lock as registerWebservice. A concurrent webservice therefore
     * either lands in accessControllers before the forEach below, or runs afterwards and receives
     * the finished accessUtil directly. Any exception is logged at the catch, and the endpoints
     * already registered at that point stay registered.
     */
    private synchronized void setupServlets() {
       

        // The current field value (true) is the default. The gate reads the field at request time,
        // so the setting applies to every manager.
        try {


            /* Configure servlets */
            disableDuringPreload = propertyUtils.getBoolean("dk.jalrolix.dispatch.webservice.disableDuringPreload", disableDuringPreload);

            // Authentication endpoints get their own manager, separate from the per-subdomain
            // ones.
            authenticationServletManager = SecureServletManager.setupAuthenticationServletManager(servletRegistry, serviceRoot, userAuthenticationService, log, AuthenticationTokenUtil.getHeaderNames(),propertyUtils);

            // Optionally register a generic OIDC provider from configuration.
            setupGenericOidcProvider();
            // Maps a resource class and id to the owning service's lookup. Most branches need the
            // exact class, but ServiceVisit and Violation also accept subclasses through
            // isAssignableFrom. A null type or id, or an unknown type (which also logs a warning),
            // yields null.
            BiFunction<Class<? extends AbstractResource>, String, AbstractResource> resourceProvider = (Class<? extends AbstractResource> type, String id) -> {
                if ( type != null && id != null) {
                    if (type.equals(Customer.class)) {
                        return customerService.getResource(id);
                    } else if (type.equals(Employee.class)) {
                        return employeeService.getResource(id);
                    } else if (type.equals(ServiceAgreement.class)) {
                        return agreementService.getResource(id);
                    } else if (type.equals(Route.class)) {
                        return routeService.getResource(id);
                    } else if (ServiceVisit.class.isAssignableFrom(type)) {
                        return routeCalendar.getResource(id);
                    }
                    else if (type.equals(RotaVisit.class)) {
                        return rotaService.getResource(id);
                    }
                    else if (type.equals(DayRouteHeader.class)) {
                        return dayRouteService.getResource(id);
                    }
                    else if (type.equals(ResourceGroup.class)) {
                        return resourceGroupService.getResource(id);
                    }
                    else if (type.equals(ActivityLog.class)) {
                        return activityService.getResource(id);
                    }
                    else if (Violation.class.isAssignableFrom(type)) {
                        return validationService.getResource(id);
                    }
                    else {
                        log.log(Level.WARNING, "Unknown resource type requested: {0}", type);
                    }
                }
                return null;
            };

            // One AccessUtil is shared by every servlet built below and by all registered access
            // controllers, so it must exist before any resource servlet is created.
            accessUtil = new AccessUtil(userAuthenticationService,
                    employeeService,
                    roleService,
                    resourceGroupService,
                    resourceProvider,
                    AuthenticationTokenUtil.getHeaderNames(),
                    propertyUtils);
            // Webservices registered before activation get it now.
            accessControllers.forEach(w -> w.setAccessHandler(accessUtil));
            
            // Registered on the authentication manager, not on a subdomain manager, so its
            // endpoints sit beside the login endpoints.
            RgroupSelectionServlet rgroupSelectionServlet = new RgroupSelectionServlet(log, userAuthenticationService, employeeService, roleService, resourceGroupService,AuthenticationTokenUtil.getHeaderNames());
            authenticationServletManager.addResourceManager(rgroupSelectionServlet.registerSelectRgroups());

            
            
                
            /* Register route services */
            
            CalendarServiceServlet ss = new CalendarServiceServlet(calendarService,validationService, accessUtil);
            // "smartboard" is first created here as a secure manager. The day-route servlets below
            // add their handlers to it.
            registerHandlers("smartboard", ss.getHandlers(),true);
            
            /* Register route calendar service */
            registerResourceService(routeCalendar, getServiceVisitJSONUtil());
            
            // The callback registers the calendar straight into the "externals" subdomain instead
            // of going through resourceServices. It uses a plain converter without the
            // resource-group override from getServiceVisitJSONUtil.
            calendarService.routeCalendarAdded(PersonalCalendar.getPersonalCalendarId(), calendar -> registerResourceService("externals", calendar, new ServiceVisitJSONUtil(customerService, agreementService),accessUtil));
            
            // Same pattern as above for the shared calendar, under the "shared" subdomain.
            calendarService.routeCalendarAdded(PersonalCalendar.getSharedCalendarId(), calendar -> registerResourceService("shared", calendar, new ServiceVisitJSONUtil(customerService, agreementService),accessUtil));

            RouteCalendar rotaCalendar = calendarService.getRouteCalendar(RouteCalendar.getRotaMirrorCalendarId());
            // Registered immediately under "rotamirror". Its converter includes notes only when
            // the notes feature set piggybagNotes.
            registerResourceService("rotamirror", rotaCalendar, new ServiceVisitJSONUtil(customerService, agreementService, validationService, distanceService, propertyService, piggybagNotes ? notesService : null ), accessUtil);
                
                
            /* Register services with resource servlets*/
            registerResourceService(commandService, new CommandJSONUtil());
            registerResourceService(locationService, new LocationJSONUtil());
            registerResourceService(geoLocationService, new GeoLocationJSONUtil());
            registerResourceService(distanceService, new GeoDistanceJSONUtil());
            registerResourceService(customerService, new CustomerJSONUtil());
            registerResourceService(deliveryGroupService, new DeliveryGroupJSONUtil());
            registerResourceService(employeeService, new EmployeeJSONUtil());
            registerResourceService(agreementService, new ServiceAgreementJSONUtil(customerService,propertyService));
            // The notes converter works out resource groups from the note's customer; see
            // getNoteJSONUtil.
            registerResourceService(notesService, getNoteJSONUtil());
            registerResourceService(rotaService, getRotaVisitJSONUtil());
            registerResourceService(resourceGroupService, new ResourceGroupJSONUtil());
            registerResourceService(routeGroupService, new RouteGroupJSONUtil());
            registerResourceService(propertyService, new PropertySetJSONUtil());
            registerResourceService(validationService, new ViolationJSONUtil());
            registerResourceService(routeService, new RouteJSONUtil());
            registerResourceService(activityService, getActivityLogJSONUtil());
            registerResourceService(dutyRosterService, getDutyRosterJSONUtil());
            // The activity servlet has its own "activity" subdomain, while the activity resources
            // themselves are also collected for the generic resource servlets.
            ActivityLogServiceServlet activityServlet = new ActivityLogServiceServlet(activityService, routeService);
            registerHandlers("activity", activityServlet.getHandlers(),true);
            // Kept in a local variable because the same converter instance also serves
            // DayRouteHeaderServiceServlet below.
            DayRouteHeaderJSONUtil dayRouteJSON = getDayRouteHeaderJSONUtil();
            registerResourceService(dayRouteService, dayRouteJSON);
            // Turns everything collected so far into servlets. Entries added to resourceServices
            // after this point are only stored, because this is the only place activation runs.
            activateResourceServices();
            
            GeoDistanceRequestServlet geoDistanceRequestServlet = new GeoDistanceRequestServlet(distanceService, new GeoDistanceJSONUtil());
            // Shares the "resources" manager created by activateResourceServices, so the same gate
            // and authentication apply.
            registerHandlers(RESOURCE, geoDistanceRequestServlet.getHandlers(),true);
            DayRouteHeaderServiceServlet dayRouteHeaderService = new DayRouteHeaderServiceServlet(dayRouteService, dayRouteJSON);
            registerHandlers("smartboard", dayRouteHeaderService.getHandlers(),true);
            
            DayRouteReportServiceServlet dayRouteReportServiceServlet = new DayRouteReportServiceServlet(reportService, accessUtil);
            registerHandlers("smartboard", dayRouteReportServiceServlet.getHandlers(), true);
            
            // The refresh interval comes from configuration with a 60000 ms default. The monitor
            // subdomain is registered with secure false, so its manager is a plain ServletManager
            // without user authentication but still behind the access gate.
            Webservice monitorServlet = new MonitorServlet(monitorableServices, propertyUtils.getInt("dk.jalrolix.dispatch.monitoring.autorefreshms",  60000));
            registerHandlers("monitor", monitorServlet.getHandlers(), false);
            
            Webservice clientLoggingServlet = new ClientLogServlet(slaService);
            registerHandlers("clientlog", clientLoggingServlet.getHandlers(), true);
            
        } catch (Exception ex) {
            // Setup stops at the first failure; managers created so far remain in the map and are
            // closed by deactivate().
            log.log(Level.SEVERE, "Failed to set up servlet", ex);
        }
    }
    
    /**
     * Build the generic OIDC provider from propertyService properties.
     * Supports:
     *  - auth.delegated.oidc.enabled
     *  - auth.delegated.oidc.* single-value properties
     *  - auth.delegated.oidc.attribute.* list-like properties (multiple keys)
     */
    void setupGenericOidcProvider() {
        // Empty or missing values are left out by readOidcProperties, so a missing "enabled" key
        // falls back to "false" here.
        Map<String,String> oidcProps = readOidcProperties();
        // Only the text "true", in any letter case, turns the provider on; values such as "yes" or
        // "1" leave it off.
        if (!"true".equalsIgnoreCase(oidcProps.getOrDefault("auth.delegated.oidc.enabled", "false"))) {
            return; // not enabled
        }

        // Only runtime exceptions are caught, so a bad configuration logs a warning and the login
        // methods already registered stay in place.
        try {
            OidcProviderConfig cfg = OidcProviderConfig.fromProperties(oidcProps);
            OnboardingPolicy policy = new OnboardingPolicy(cfg, employeeService, userAuthenticationService);
            GenericOidcAuthenticationProvider provider = new GenericOidcAuthenticationProvider(cfg, policy);
            userAuthenticationService.addUserAuthenticationProvider(provider);
            log.log(Level.INFO, "Generic OIDC provider registered. providerId={0} issuer={1} mode={2}",
                    new Object[]{cfg.getProviderId(), cfg.getIssuer(), cfg.getOnboardingMode()});
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Failed to register generic OIDC provider; continuing without it.", e);
            // intentionally no rethrow; leaves other auth methods intact
        }
    }

    /**
     * Read known keys individually and any dynamic attribute.* keys matching the prefix.
     * The dynamic keys are enumerated with getTenantPropertyKeys(String).
     */
    Map<String,String> readOidcProperties() {
        // Every key read below starts with this prefix, including the enabled flag and the
        // attribute keys.
        final String prefix = "auth.delegated.oidc.";
        final String keyEnabled = prefix + "enabled";

        // Keys we know exist; read each via propertyUtils
        String[] knownKeys = new String[] {
                prefix + "providerId",
                prefix + "displayName",
                prefix + "issuer",
                prefix + "clientId",
                prefix + "acceptedAlgorithms",
                prefix + "claim.subject",
                prefix + "onboarding.mode",
                prefix + "onboarding.defaultRoles",
                prefix + "link.updateAttributesOnLink",
                prefix + "link.offerAfterLogin"
        };

        // Keys whose value is null or empty are never stored, so the config parser sees only keys
        // that are actually set.
        Map<String,String> m = new HashMap<>();

        // Always include 'enabled'
        String enabled = propertyUtils.getString(keyEnabled, null);
        if (enabled != null && !enabled.isEmpty()) {
            m.put(keyEnabled, enabled);
        }

        // Add known single-value keys
        for (String k : knownKeys) {
            String v = propertyUtils.getString(k, null);
            if (v != null && !v.isEmpty()) {
                m.put(k, v);
            }
        }

        // Enumerate dynamic attribute.* keys
        final String attrPrefix = prefix + "attribute.";
        // Dots are escaped so the pattern matches them literally: the pattern becomes
        // "auth\.delegated\.oidc\.attribute\..*", which matches a key such as
        // "auth.delegated.oidc.attribute.email".
        final String attrRegex = attrPrefix.replace(".", "\\.") + ".*";
        // Each listed key is then read through propertyUtils like the fixed keys, with the same
        // null and empty filtering.
        List<String> attrKeys = propertyUtils.getTenantPropertyKeys(attrRegex);
        for (String k : attrKeys) {
            String v = propertyUtils.getString(k, null);
            if (v != null && !v.isEmpty()) {
                m.put(k, v);
            }
        }

        return m;
    }
    
    /**
     * Builds the service visit converter whose resource groups are the union of the customer's
     * groups, the route's groups and the service agreement's groups. For example, a visit whose
     * customer is in {A}, whose route is in {B} and whose agreement is in {A,C} yields {A,B,C}.
     * With filtering disabled it falls back to the parent's groups.
     */
    private ServiceVisitJSONUtil getServiceVisitJSONUtil() {
        ServiceVisitJSONUtil serviceVisitUtil = new ServiceVisitJSONUtil(customerService, agreementService, validationService, distanceService, propertyService, piggybagNotes ? notesService : null ) {
            @Override
            public Set<String> getResourceGroups(ServiceVisit v) {
                if ( ! enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(v);
                }
                Set<String> groups = new HashSet<>(ResourceGroupUtil.getGroupIds(v.getCustomer()));
                // The route is looked up only when the route id is not "unplanned". A route that
                // is not found adds no groups instead of failing.
                if (! Objects.equals(v.getRouteId(), "unplanned") ) {
                    final Route r = routeService.getResource(v.getRouteId());
                    if (r != null) {
                        groups.addAll(ResourceGroupUtil.getGroupIds(r));
                    }
                }
                if (v.getServiceAgreement() != null) {
                    groups.addAll(ResourceGroupUtil.getGroupIds(v.getServiceAgreement()));
                }
                return groups ;
            }
        };
        serviceVisitUtil.setEmptyResourceGroupsEnabled(true);
        return serviceVisitUtil;
    }
    
    /**
     * Same union as the service visit converter, but it reads the route id through getRoute(). The
     * "unplanned" check and the handling of a missing route work the same way.
     */
    private RotaVisitJSONUtil getRotaVisitJSONUtil() {
        RotaVisitJSONUtil rotaVisitJSONUtil = new RotaVisitJSONUtil(customerService, agreementService) {
            @Override
            public Set<String> getResourceGroups(RotaVisit v) {
                if (! enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(v);
                }
                Set<String> groups = new HashSet<>(ResourceGroupUtil.getGroupIds(v.getCustomer()));
                if (! Objects.equals(v.getRoute(), "unplanned") ) {
                    final Route r = routeService.getResource(v.getRoute());
                    if (r != null) {
                        groups.addAll(ResourceGroupUtil.getGroupIds(r));
                    }
                }
                if (v.getServiceAgreement() != null) {
                    groups.addAll(ResourceGroupUtil.getGroupIds(v.getServiceAgreement()));
                }
                return groups ;
            }
        };
        rotaVisitJSONUtil.setEmptyResourceGroupsEnabled(true);
        return rotaVisitJSONUtil;
    }
    
    /**
     * A note takes the groups of the customer named by its resource id. With no such customer it
     * gets an empty set, which is immutable.
     */
    private NoteJSONUtil getNoteJSONUtil() {
        NoteJSONUtil noteUtil = new NoteJSONUtil() {
            @Override
            public Set<String> getResourceGroups(Note v) {
                if ( ! enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(v);
                }
                final Customer c = customerService.getResource(v.getResourceId());
                return c != null ? ResourceGroupUtil.getGroupIds(c) : Collections.emptySet();
            }
        };
        noteUtil.setEmptyResourceGroupsEnabled(true);
        return noteUtil;
    }
    
    /**
     * A day route header takes the groups of its route; an unknown route id gives an immutable
     * empty set.
     */
    private DayRouteHeaderJSONUtil getDayRouteHeaderJSONUtil() {
        DayRouteHeaderJSONUtil dayRouteHeaderUtil = new DayRouteHeaderJSONUtil(employeeService, routeService){
            @Override
            public Set<String> getResourceGroups(DayRouteHeader drh) {
                if (! enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(drh);
                }
                final Route c = routeService.getResource(drh.getRouteId());
                return c != null ? ResourceGroupUtil.getGroupIds(c) : Set.of();
            }

        };
        dayRouteHeaderUtil.setEmptyResourceGroupsEnabled(true);
        return dayRouteHeaderUtil;
    }
    
    /**
     * Finds the log entry's source through the service that matches its source type and returns
     * that source's groups. The type is compared by identity (==), so a subclass of a listed type
     * falls to the last branch. That branch takes the groups of the log entry itself. A source
     * that is not found gives an empty set.
     */
    private ActivityLogJSONUtil getActivityLogJSONUtil() {
        ActivityLogJSONUtil util = new ActivityLogJSONUtil(){
            @Override
            public Set<String> getResourceGroups(ActivityLog al) {
                if (! enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(al);
                }
                Class<? extends AbstractResource> type = al.getSourceType();
                AbstractResource source;
                if (type == Route.class) {
                    source = routeService.getResource(al.getSourceId());
                } else if (type == Employee.class) {
                    source = employeeService.getResource(al.getSourceId());
                } else if (type == Customer.class) {
                    source = customerService.getResource(al.getSourceId());
                } else if (type == ServiceAgreement.class) {
                    source = agreementService.getResource(al.getSourceId());
                } else if (type == ResourceGroup.class) {
                    source = resourceGroupService.getResource(al.getSourceId());
                } else {
                    source = al;
                }
                return source != null ? ResourceGroupUtil.getGroupIds(source) : Set.of();
            }
        };
        util.setEmptyResourceGroupsEnabled(true);
        return util;
    }
    
    
    /**
     * A duty day takes the groups of its employee; an unknown employee id gives an immutable empty
     * set.
     */
    private DutyDayJSONUtil getDutyRosterJSONUtil() {
           DutyDayJSONUtil util = new DutyDayJSONUtil(){
            @Override
            public Set<String> getResourceGroups(DutyDay r) {
                if ( ! enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(r);
                }
                final Employee employee = employeeService.getResource(r.getEmployeeId());
                return employee != null ? ResourceGroupUtil.getGroupIds(employee ) : Set.of();
            }
        };
           util.setEmptyResourceGroupsEnabled(true);
           return util;
    }

     /**
      * Public entry point that also adds monitorable services to the health list. Registering the
      * same service twice keeps one map entry with the newer converter.
      */
     @Override
    public void registerResourceService(ResourceService<?> service, ResourceJSONUtil<?> jsonUtil) {
        if (service instanceof MonitorableService) {
            registerMonitorableService((MonitorableService) service);
        }
        
        resourceServices.put(service, jsonUtil);
    }
    
    private void activateResourceServices(){
        // Every collected service is served under the "resources" subdomain with the shared
        // accessUtil, so this must run after accessUtil is built.
        resourceServices.forEach((ResourceService<?> service, ResourceJSONUtil<?> jsonUtil) -> {
            registerResourceService(RESOURCE, service, jsonUtil,accessUtil);
                });
       
    }
    
    /**
     * Starts a preload and tracks the service until it reports being preloaded, which keeps the
     * gate closed in the meantime when disableDuringPreload is true.
     */
    private void registerPreloadableService(PreloadableService preloadableService, String typeId) {
        if (preloadThread == null) {
            preloadThread = TenantExecutors.newSingleThreadExecutor(propertyService.getTenantId(), "initializationTasks");
        }
        // When the servlet for this type id is disabled, the preload still runs, but it is told to
        // skip.
        boolean skip = !WebServiceHandler.isServletEnabled(propertyUtils, typeId);
        preloadThread.submit(() -> preloadableService.preload(skip));
        // The task is submitted before this check, so a fast preload may already be done and the
        // service is then never added.
        if (!preloadableService.isPreloaded()) {
            preloadableServices.add(preloadableService);
            
            Consumer<String> listener = event -> {
                if (preloadableService.isPreloaded()) {
                    preloadableServices.remove(preloadableService);
                }
            };
            // The listener is called once by hand after being attached. This covers a preload that
            // finishes between the isPreloaded check and the addPreloadedListener call, which
            // would otherwise leave the service in the set.
            preloadableService.addPreloadedListener(listener );
            listener.accept("setup");
            
        }
    }
    
    /**
     * Always registers the base resource servlet. By-source and by-query servlets are added for
     * ResourceBySourceService, and a by-date servlet for ResourceByDateService. The two checks are
     * independent, so a service implementing both interfaces gets all four servlets.
     */
    private void registerResourceService(String subdomain, ResourceService<?> service, ResourceJSONUtil jsonUtil, AccessUtil accessUtil) {
        if (service instanceof PreloadableService) {
            registerPreloadableService( (PreloadableService) service, jsonUtil.getTypeId());
        }
        ResourceServlet<?> servlet = new ResourceServlet<>(service, jsonUtil,accessUtil, propertyUtils);
        registerHandlers(subdomain, servlet.getHandlers(),true);
        if (service instanceof ResourceBySourceService) {
            ResourceBySourceServlet<?> bySourceServlet = new ResourceBySourceServlet<>((ResourceBySourceService) service, jsonUtil,accessUtil);
            registerHandlers(subdomain, bySourceServlet.getHandlers(),true);
            
            ResourceByQueryServlet<?> byQueryServlet = new ResourceByQueryServlet<>((ResourceBySourceService) service, jsonUtil,accessUtil);
            registerHandlers(subdomain, byQueryServlet.getHandlers(),true);
            
        } if (service instanceof ResourceByDateService) {

            final ResourceByDateServlet<?> byDateServlet = new ResourceByDateServlet<>((ResourceByDateService) service, jsonUtil,accessUtil);
            registerHandlers(subdomain, byDateServlet.getHandlers(),true);
        }
    }
    
    /**
     * Before setupServlets has run, accessUtil is still null here; keeping the webservice in
     * accessControllers lets setupServlets replace that null later.
     */
    @Override
    public synchronized void registerWebservice(String subdomain, Webservice webservice) {
        if (webservice instanceof WebserviceAccessController) {
            ((WebserviceAccessController) webservice).setAccessHandler(accessUtil);
            accessControllers.add((WebserviceAccessController) webservice);
        }
        // The webservice's own authentication flag decides the manager type, but only if this is
        // the first registration for the subdomain.
        registerHandlers(subdomain, webservice.getHandlers(),webservice.isAuthenticationRequired());
    }
    
    /**
     * Only the first request for a subdomain creates its manager, so that first call decides
     * whether it is secure; later secure flags for the same subdomain are ignored. The path is "/"
     * followed by the root combined with the subdomain. Both kinds of manager share the
     * accessController gate, and the secure kind also gets the authentication, employee and role
     * services.
     */
    private ServletManager getServletManager(String subdomain, boolean secure) {
        ServletManager servletManager = managers.get(subdomain);
        if (servletManager == null) {
            log.fine("Register " + subdomain+ " servlet manager");
            if (secure) {
                servletManager = new SecureServletManager(servletRegistry, "/" + UrlTools.combine(serviceRoot,subdomain), userAuthenticationService, AuthenticationTokenUtil.getHeaderNames(),accessController,employeeService,roleService,propertyUtils);
            }
            else {
                servletManager = new ServletManager(servletRegistry, "/" + UrlTools.combine(serviceRoot,subdomain), AuthenticationTokenUtil.getHeaderNames(),accessController,propertyUtils);
            }
            managers.put(subdomain, servletManager);
        }
        return servletManager;
    }

    /**
     * Each handler receives the tenant id before being added, so every handler of this instance is
     * bound to the property service's tenant.
     */
    private void registerHandlers(String subdomain, ResourceHandler[] resourceHandlers, boolean secure) {
        ServletManager servletManager = getServletManager(subdomain, secure);
        for (ResourceHandler h:resourceHandlers) {
            h.setTenantId(propertyService.getTenantId());
            servletManager.addResourceManager(h);
        }

    }

    /**
     * Clearing the map lets a later setup create fresh managers instead of reusing closed ones.
     */
    private void releaseServlets() {
        for (ServletManager m : managers.values()) {
            m.close();
        }
        managers.clear();
    }

    protected void bindServletRegistry(ServletRegistry servletRegistry) {
        this.servletRegistry = servletRegistry;
    }

    protected void bindUserAuthenticationService(UserAuthenticationService userAuthenticationService) {
        this.userAuthenticationService = userAuthenticationService;
    }

    protected void bindCommandService(CommandService commandService) {
       this.commandService = commandService;
    }

    protected void bindRouteCalendar(RouteCalendar routeCalendar) {
        this.routeCalendar = routeCalendar;
    }
    
    protected void bindCalendarService(CalendarService calendarService) {
        this.calendarService = calendarService;
    }

    protected void bindRotaService( RotaService rotaService ) {
        this.rotaService = rotaService;
    }
    
    protected void bindGeoLocationService(GeoLocationService locationService) {
        this.geoLocationService = locationService;
    }
    
    protected void bindGeoDistanceService(GeoDistanceService locationService) {
        this.distanceService = locationService;
    }

    
    protected void bindServiceAgreementService(ServiceAgreementService serviceAgreementService) {
        this.agreementService = serviceAgreementService;

    }
    
    protected void bindDeliveryGroupService(DeliveryGroupService deliveryGroupService) {
        this.deliveryGroupService = deliveryGroupService;
    }
    
    protected void bindCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }
    
    protected void bindEmployeeService(EmployeeService employeeService) {
        this.employeeService = employeeService;
    }
    
    protected void bindValidationService(ValidationService validationService) {
        this.validationService = validationService;
    }
    
    protected void bindNotesService( NoteService notesService) {
        this.notesService = notesService;        
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
        // propertyUtils is derived here, so this bind must happen before activate(), which reads
        // configuration through it.
        this.propertyUtils = propertyService.getEnvironmentPropertyUtils();
    }

    protected void bindSLAService(SLAService slaService) {
        this.slaService = slaService;
    }

    protected void bindActivityService(ActivityLogService activityService) {
        this.activityService = activityService;
    }
    
    protected void bindDutyRosterService(DutyRosterService dutyRosterService) {
        this.dutyRosterService = dutyRosterService;
    }
    
    protected void bindRouteService(RouteService routeService) {
        this.routeService = routeService;
    }

    protected void bindDayRouteService(DayRouteService dayRouteService) {
        this.dayRouteService = dayRouteService;
    }

    
    protected void bindRouteGroupService(RouteGroupService routeGroupService) {
        this.routeGroupService = routeGroupService;
    }
    
    public void bindLocationService(LocationService locationService) {
        this.locationService = locationService;
    }

    public void bindReportService(ReportService reportService) {
        this.reportService = reportService;
    }
    
    /**
     * Rejects null with a NullPointerException. The contains check compares with equals, so
     * registering the same service through several paths keeps a single entry.
     */
    @Override
    public void registerMonitorableService(MonitorableService service) {
        Preconditions.checkNotNull(service);
        if (!monitorableServices.contains(service)) {
            monitorableServices.add(service);
        }
    }

    protected void bindResourceGroupService( ResourceGroupService resourceGroupService ) {
        this.resourceGroupService = resourceGroupService;
    }


    /**
     * Without an argument nothing changes and nothing is logged. Only the secure subdomain
     * managers are switched, which leaves the authentication manager and the plain monitor manager
     * unchanged.
     */
    public void _setAuthentication(CommandInterpreter ci) throws Exception {
        final String value = ci.nextArgument();
        if (value != null) {
            boolean authentication = Boolean.parseBoolean(value);
            log.log(Level.INFO, "Authentication turned " + (authentication ? "on" : "off"));

            for (ServletManager m : managers.values()) {
                if (m instanceof SecureServletManager) {
                    ((SecureServletManager) m).setAuthenticationRequired(authentication);
                    
                }
            }
        }
    }
    
    /**
     * The stored flag changes only when an argument is given, but the current state is logged in
     * either case.
     */
    public void _setLogAccess(CommandInterpreter ci) throws Exception {
        final String value = ci.nextArgument();
        if (value != null) {
            logaccess = Boolean.parseBoolean(value);
            for (ServletManager m : managers.values()) {
                if (m instanceof SecureServletManager) {
                    ((SecureServletManager) m).setLogUserAccess(logaccess);
                }
            }
        }
        log.log(Level.INFO, "Log user access turned " + (logaccess ? "on" : "off"));
    }

    /**
     * Each call flips the flag; the log says "off" when access is now blocked.
     */
    public void _toggleWebservices(CommandInterpreter ci) throws Exception {
        blockAccess = !blockAccess;
        log.log(Level.INFO, "Webservice access turned " + (blockAccess ? "off" : "on"));
    }

    /**
     * This only empties the preload set. The gate still blocks until initializationDone() has been
     * called and access has not been switched off.
     */
    public void _forceInitialized(CommandInterpreter ci) throws Exception {
        preloadableServices.clear();
        log.log(Level.INFO, "Webservice forced initialized");
    }

    
    /**
     * Unlike the authentication and access-log commands, this reaches every manager, secure or
     * not.
     */
    public void _setWebserviceLogging(CommandInterpreter ci) throws Exception {
        String value = ci.nextArgument();
        if (value != null) {
            logging = Boolean.parseBoolean(value);
            for (ServletManager m : managers.values()) {
                m.setLogging(logging);
            }
        }
        log.log(Level.INFO, "Webservice logging turned " + (logging ? "on" : "off"));
    }

   

    /**
     * Text shown for the console command provider's help output.
     */
    @Override
    public String getHelp() {
        return "\n---Webservices --\n"
                +"\ttoggleWebservices: turn webservice on and off\n"                
                +"\tsetAuthentication true/false: turn Authentication on and off\n"
                +"\tsetLogAccess true/false: turn logging of access on and off\n"
                +"\tsetWebserviceLogging true/false: turn detailed logging on and off\n"
                +"\tsetDayLightSavingFix <date>  or - : turn fix on by <date> = yyyy-MM-dd eg. 2015-0328\n"
                + "\n";
    }

    /* WebServiceHandler methods*/
    @Override
    public void disableWebservices() {
       // Sets the same flag that _toggleWebservices flips, so a later toggle reopens access.
       log.warning("Disabling access to all webservices");
       blockAccess = true;
    }
    @Override
    public void enableWebservices() {
       log.warning("Enabling access to all webservices");
       blockAccess = false;
    }

    @Override
    public void initializationDone() {        
        log.info("Webservice initialization complete");
        // One of the three gate conditions; requests stay blocked until this has been called.
        initialized = true;
    }



    /**
     * Reports the tenant id and the health flag. A JSONException is logged, and whatever was put
     * before it is still returned.
     */
    @Override
    public JSONObject getStatus() {
        JSONObject result = new JSONObject();
        try {
            result.put("tenant", propertyService.getTenantId());
            result.put("healthy", isHealthy());
        } catch (JSONException e) {
            log.log(Level.SEVERE, "Cannot generate status message", e);
        }
        return result;
    }

    /**
     * Unhealthy whenever the gate blocks requests. Otherwise every non-null monitored service must
     * be healthy, and an empty list counts as healthy, so the gate alone then decides.
     */
    @Override
    public boolean isHealthy() {
       return !accessController.get() && monitorableServices.stream()
               .filter(Objects::nonNull)
               .allMatch(MonitorableService::isHealthy);
    }
}
