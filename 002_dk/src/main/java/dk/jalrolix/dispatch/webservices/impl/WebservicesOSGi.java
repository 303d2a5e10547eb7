/*
 * Exposes the dispatch back-end services as HTTP resources, grouped into subdomains under a fixed
 * service root. Services are injected through the bind methods, which must all run before
 * activate, since activate reads configuration, registers health-monitored services and calls
 * setupServlets. setupServlets queues most services in resourceServices and then turns each queued
 * entry into servlets on a per-subdomain ServletManager. All managers share one accessController
 * supplier, which keeps requests gated while access is blocked, while services are still
 * preloading, or until initializationDone is called. Console commands and the enable/disable
 * methods change that shared state or update the managers that already exist, and isHealthy
 * combines the gate with the health of every monitored service.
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
import dk.jalrolix.dispatch.calendar.RotaCalendar;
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
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.module.ModuleUtil;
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
import dk.jalrolix.dispatch.webservices.servlets.ResourceBySourceServlet;
import dk.jalrolix.dispatch.webservices.servlets.ResourceServlet;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.jalrolix.dispatch.webservices.utils.ActivityLogJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.DayRouteHeaderJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.DeliveryGroupJSONUtil;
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
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WebservicesOSGi implements WebServiceHandler, CommandProvider, ServerModule, MonitorableService {

    private final Logger log = Logger.getLogger(WebservicesOSGi.class.getName());
    /**
     * One manager per subdomain, created on first use by getServletManager; the TreeMap makes
     * console commands and releaseServlets visit managers in subdomain-name order.
     */
    private final Map<String, ServletManager> managers = new TreeMap<>();
    /**
     * Subdomain for generic resource servlets; isFilterResourcesEnabled relies on this literal
     * being the first path segment.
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
     * Passed live to MonitorServlet, so services registered after setup still show up there;
     * registerMonitorableService keeps entries unique by equals.
     */
    private final Collection<MonitorableService> monitorableServices = new CopyOnWriteArrayList<>();

    /**
     * Services queued for the "resources" subdomain. Insertion order decides the order in which
     * activateResourceServices creates their servlets, and putting an existing service again
     * replaces its JSON util but keeps its original position.
     */
    private LinkedHashMap<ResourceService<?>, ResourceJSONUtil<?>> resourceServices = new LinkedHashMap<>();

    /**
     * Checked in the constructor to be non-null and free of leading or trailing slashes, because
     * getServletManager adds the leading slash itself.
     */
    private final String serviceRoot;

    private boolean blockAccess = false;
    private boolean disableDuringPreload = true;
    private final Set<PreloadableService> preloadableServices = new HashSet<>();
    private boolean initialized = false;
    /**
     * Yields true while any gating condition holds, and isHealthy treats true as unhealthy.
     * Example: blockAccess false, disableDuringPreload true, one service still preloading,
     * initialized true gives false || (true && true) || false = true.
     */
    private final Supplier<Boolean> accessController = () -> blockAccess || (disableDuringPreload && (!preloadableServices.isEmpty())) || (!initialized);

    /**
     * Created on the first preloadable service; being single-threaded, preloads run one after
     * another in the order they were submitted.
     */
    private ExecutorService preloadThread;
    /**
     * Last values set by console commands; they are pushed only to managers that exist when the
     * command runs.
     */
    private boolean logging = false;
    private boolean filterResources = false;
    private UserAuthenticationService userAuthenticationService;
    private RotaService rotaService;
    private NoteService notesService;
    private ActivityLogService activityService;
    /**
     * Set in activate from a system property, then updated by _setLogAccess.
     */
    private boolean logaccess;
    private ResourceGroupService resourceGroupService;
    private SLAService slaService;
    private AccessUtil accessUtil;
    private PropertyUtils propertyUtils;
    /**
     * When true, notesService is handed to the ServiceVisitJSONUtil instances built here;
     * otherwise they receive null.
     */
    private boolean piggybagNotes = false;
    /**
     * Read through get() on every getResourceGroups call in the overriding utilities below, rather
     * than copied into a field once.
     */
    private PropertySetValue<Boolean> enableEmptyResourceGroupFiltering;
    /**
     * Kept outside managers, so releaseServlets does not close it and deactivate closes it
     * separately.
     */
    private SecureServletManager authenticationServletManager;

    /**
     * Example: "api" is accepted, while "/api", "api/" and null throw IllegalArgumentException.
     */
    public WebservicesOSGi(String root) {
        if (root == null || root.startsWith("/") || root.endsWith("/")) {
            throw new IllegalArgumentException("invalid root specified root=" + root);
        }
        this.serviceRoot = root;
    }

    @Override
    public void activate() {
        // Must be set before registerMonitorableServices and setupServlets, which both use
        // roleService; it relies on propertyService having been bound.
        roleService = RoleUtil.getRoleProvider(propertyService);
        // Defaults to true when the property is missing; any other text than "true" (ignoring
        // case) gives false.
        logaccess = Boolean.parseBoolean(System.getProperty("dk.au.perpos.core.webservice.loguseraccess", "true"));
        enableEmptyResourceGroupFiltering = PropertySetValueMonitor.getBooleanValue(propertyService, "serverconfiguration",
                "enableEmptyResourceGroupFiltering",
                Boolean.TRUE);
        registerMonitorableServices();
        // The feature flag is read once here, so toggling the notes feature later does not change
        // the utilities already built.
        if (propertyService.getFeatureMonitor("notes").isEnabled()) {
            piggybagNotes = true;
        }
        // Runs last so that roleService, piggybagNotes and the filtering flag are ready when the
        // JSON utilities and servlets are built.
        setupServlets();
    }

    @Override
    public void deactivate() {
        // Closes every subdomain manager first, then the authentication manager, which is not held
        // in managers.
        releaseServlets();
        authenticationServletManager.close();
    }

    /**
     * Each bound service listed here must implement MonitorableService, or the cast throws
     * ClassCastException; a null one fails checkNotNull in registerMonitorableService.
     */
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
        registerMonitorableService((MonitorableService) commandService);
        registerMonitorableService((MonitorableService) locationService);
        registerMonitorableService((MonitorableService) geoLocationService);
        registerMonitorableService((MonitorableService) distanceService);
        registerMonitorableService((MonitorableService) propertyService);
        registerMonitorableService((MonitorableService) roleService);
        registerMonitorableService((MonitorableService) resourceGroupService);
    }

    /**
     * Shares the instance lock with registerWebservice, so outside registrations cannot interleave
     * with setup. The first exception ends setup, and every step after it is skipped.
     */
    private synchronized void setupServlets() {

        try {
            // The property overrides the field's default of true; this is read before any manager
            // is created.
            disableDuringPreload = propertyUtils.getBoolean("dk.jalrolix.dispatch.webservice.disableDuringPreload", disableDuringPreload);
            // Register a default servlet manager for authentication
            authenticationServletManager = SecureServletManager.setupAuthenticationServletManager(servletRegistry, serviceRoot, userAuthenticationService, log, AuthenticationTokenUtil.getHeaderNames(), propertyUtils);

            // Setup 3rd-party OIDC identity provider (generic delegation).
            // Adds no routes to the authentication servlet manager.
            // Configured via auth.delegated.oidc.* properties.
            setupGenericOidcProvider();

            // Every servlet below and every webservice later registered through registerWebservice
            // receives this instance, so it has to exist before either.
            accessUtil = new AccessUtil(userAuthenticationService, employeeService, roleService, resourceGroupService, AuthenticationTokenUtil.getHeaderNames());

            RgroupSelectionServlet rgroupSelectionServlet = new RgroupSelectionServlet(log, userAuthenticationService, employeeService, roleService, resourceGroupService, AuthenticationTokenUtil.getHeaderNames());
            // Registered on the authentication manager rather than on a subdomain manager from
            // managers.
            authenticationServletManager.addResourceManager(rgroupSelectionServlet.registerSelectRgroups());

            CalendarServiceServlet ss = new CalendarServiceServlet(calendarService, validationService, accessUtil);
            // First use of "smartboard" creates a secure manager; the later smartboard
            // registrations reuse it.
            registerHandlers("smartboard", ss.getHandlers(), true);

            // Only queued here; the servlets are created by activateResourceServices under
            // "resources".
            registerResourceService(routeCalendar, getServiceVisitJSONUtil());
            // These callbacks register straight to their own subdomains when the matching calendar
            // is added, bypassing the resourceServices queue; they use the plain
            // ServiceVisitJSONUtil without the resource-group override.
            calendarService.routeCalendarAdded(PersonalCalendar.getPersonalCalendarId(),
                    calendar -> registerResourceService("externals", calendar, new ServiceVisitJSONUtil(customerService, agreementService), accessUtil));

            calendarService.routeCalendarAdded(PersonalCalendar.getSharedCalendarId(),
                    calendar -> registerResourceService("shared", calendar, new ServiceVisitJSONUtil(customerService, agreementService), accessUtil));

            // Fetched and registered immediately under "rotamirror", with a utility that has the
            // full dependency set but not the empty-group override.
            RouteCalendar rotaCalendar = calendarService.getRouteCalendar(RotaCalendar.getRotaCalendarId());
            registerResourceService("rotamirror", rotaCalendar, new ServiceVisitJSONUtil(customerService, agreementService, validationService, distanceService, propertyService, piggybagNotes ? notesService : null), accessUtil);

            // Queue order from here on is the order in which their servlets are created.
            registerResourceService(commandService, new CommandJSONUtil());
            registerResourceService(locationService, new LocationJSONUtil());
            registerResourceService(geoLocationService, new GeoLocationJSONUtil());
            registerResourceService(distanceService, new GeoDistanceJSONUtil());
            registerResourceService(customerService, new CustomerJSONUtil());
            registerResourceService(deliveryGroupService, new DeliveryGroupJSONUtil());
            registerResourceService(employeeService, new EmployeeJSONUtil());
            registerResourceService(agreementService, new ServiceAgreementJSONUtil(customerService, propertyService));
            // Queued regardless of the notes feature; piggybagNotes only affects whether visits
            // carry notes.
            registerResourceService(notesService, getNoteJSONUtil());
            registerResourceService(rotaService, getRotaVisitJSONUtil());
            registerResourceService(resourceGroupService, new ResourceGroupJSONUtil());
            registerResourceService(routeGroupService, new RouteGroupJSONUtil());
            registerResourceService(propertyService, new PropertySetJSONUtil());
            registerResourceService(validationService, new ViolationJSONUtil());
            registerResourceService(routeService, new RouteJSONUtil());
            registerResourceService(activityService, getActivityLogJSONUtil());

            ModuleUtil moduleUtil = ModuleUtil.getInstance(propertyService);
            // The activity servlet depends on the duty-roster module, although activityService
            // itself was queued above either way.
            if (moduleUtil.isModuleActivated("dk.jalrolix.dispatch.dutyroster")) {
                ActivityLogServiceServlet activityServlet = new ActivityLogServiceServlet(activityService, routeService);
                registerHandlers("activity", activityServlet.getHandlers(), true);
            }

            // The same instance serves both the resource servlet and DayRouteHeaderServiceServlet,
            // so both apply the same resource-group rules.
            DayRouteHeaderJSONUtil dayRouteJSON = getDayRouteHeaderJSONUtil();
            registerResourceService(dayRouteService, dayRouteJSON);

            // The only call of activateResourceServices; services queued through
            // registerResourceService after this point get no servlets from it.
            activateResourceServices();

            GeoDistanceRequestServlet geoDistanceRequestServlet = new GeoDistanceRequestServlet(distanceService, new GeoDistanceJSONUtil());
            // Shares the "resources" manager with the queued resource servlets.
            registerHandlers(RESOURCE, geoDistanceRequestServlet.getHandlers(), true);

            DayRouteHeaderServiceServlet dayRouteHeaderService = new DayRouteHeaderServiceServlet(dayRouteService, dayRouteJSON);
            registerHandlers("smartboard", dayRouteHeaderService.getHandlers(), true);

            DayRouteReportServiceServlet dayRouteReportServiceServlet = new DayRouteReportServiceServlet(reportService, accessUtil);
            registerHandlers("smartboard", dayRouteReportServiceServlet.getHandlers(), true);

            // The refresh interval defaults to 60000 ms; the monitor subdomain is created as a
            // plain, non-secure manager.
            Webservice monitorServlet = new MonitorServlet(monitorableServices, propertyUtils.getInt("dk.jalrolix.dispatch.monitoring.autorefreshms", 60000));
            registerHandlers("monitor", monitorServlet.getHandlers(), false);

            Webservice clientLoggingServlet = new ClientLogServlet(slaService);
            registerHandlers("clientlog", clientLoggingServlet.getHandlers(), true);

        } catch (Exception ex) {
            // Activation still completes, possibly with only part of the servlets registered.
            log.log(Level.SEVERE, "Failed to set up servlet", ex);
        }
    }

    /**
     * Build the generic delegated-OIDC provider from global {@code auth.delegated.oidc.*}
     * properties and register it on the shared {@link UserAuthenticationService}.
     * <p>
     * Defaults OFF; only registered when {@code auth.delegated.oidc.enabled} is true.
     */
    void setupGenericOidcProvider() {
        // Values that are missing or empty are left out of the map, so they fall back to "false"
        // here, and the comparison ignores case.
        Map<String, String> oidcProps = readOidcProperties();
        if (!"true".equalsIgnoreCase(oidcProps.getOrDefault("auth.delegated.oidc.enabled", "false"))) {
            return;
        }

        try {
            // Invalid configuration surfaces as a RuntimeException from these calls, and the catch
            // below handles it before the provider is registered.
            OidcProviderConfig cfg = OidcProviderConfig.fromProperties(oidcProps);
            OnboardingPolicy policy = new OnboardingPolicy(cfg, employeeService, userAuthenticationService);
            GenericOidcAuthenticationProvider provider = new GenericOidcAuthenticationProvider(cfg, policy);
            userAuthenticationService.addUserAuthenticationProvider(provider);
            log.log(Level.INFO, "Generic OIDC provider registered. providerId={0} issuer={1} mode={2}",
                    new Object[] { cfg.getProviderId(), cfg.getIssuer(), cfg.getOnboardingMode() });
        } catch (RuntimeException e) {
            // The provider is optional: a failure here must not fail module activation,
            // and a half-initialized provider is never registered.
            log.log(Level.WARNING, "Failed to register generic OIDC provider; continuing without it.", e);
        }
    }

    /**
     * Read all {@code auth.delegated.oidc.*} properties as a flat map suitable for
     * {@link OidcProviderConfig#fromProperties(Map)}.
     */
    Map<String, String> readOidcProperties() {
        // Fixed keys read one by one; none of them starts with the attribute prefix, so they
        // cannot collide with the dynamic entries.
        String[] knownKeys = {
                "auth.delegated.oidc.enabled",
                "auth.delegated.oidc.providerId",
                "auth.delegated.oidc.displayName",
                "auth.delegated.oidc.issuer",
                "auth.delegated.oidc.clientId",
                "auth.delegated.oidc.acceptedAlgorithms",
                "auth.delegated.oidc.claim.subject",
                "auth.delegated.oidc.onboarding.mode",
                "auth.delegated.oidc.onboarding.defaultRoles",
                "auth.delegated.oidc.link.updateAttributesOnLink",
                "auth.delegated.oidc.link.offerAfterLogin"
        };

        Map<String, String> m = new HashMap<>();
        for (String k : knownKeys) {
            String v = propertyUtils.getString(k, null);
            // Skipping empty values means OidcProviderConfig sees a blank property as absent.
            if (v != null && !v.isEmpty()) {
                m.put(k, v);
            }
        }

        // Pick up dynamic mapping entries: attribute.<targetField> = <claimName>
        String attrPrefix = "auth.delegated.oidc.attribute.";
        // Dots are escaped so they match literally, giving auth\.delegated\.oidc\.attribute\..* ;
        // a key such as auth.delegated.oidc.attribute.email matches this pattern.
        String attrRegex = attrPrefix.replace(".", "\\.") + ".*";
        List<String> attrKeys = propertyUtils.getPropertyKeys(attrRegex);
        for (String k : attrKeys) {
            String v = propertyUtils.getString(k, null);
            if (v != null && !v.isEmpty()) {
                m.put(k, v);
            }
        }

        return m;
    }

    /**
     * Builds the visit utility for routeCalendar, whose resource groups come from the visit's
     * owner when filtering is on: the route if the visit is planned, otherwise the service
     * agreement, otherwise the customer.
     */
    private ServiceVisitJSONUtil getServiceVisitJSONUtil() {
        ServiceVisitJSONUtil serviceVisitUtil = new ServiceVisitJSONUtil(customerService, agreementService, validationService, distanceService, propertyService, piggybagNotes ? notesService : null) {
            @Override
            public Set<String> getResourceGroups(ServiceVisit v) {
                // With filtering off, the superclass's own group logic is used.
                if (!WebservicesOSGi.this.enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(v);
                }
                // A null route id is not equal to "unplanned", so it takes the route branch; a
                // route that is not found yields an empty set.
                if (!Objects.equals(v.getRouteId(), "unplanned")) {
                    Route r = WebservicesOSGi.this.routeService.getResource(v.getRouteId());
                    return r != null ? ResourceGroupUtil.getGroupIds(r) : Collections.emptySet();
                }
                // Example: route id "unplanned" with agreement id "A1" returns the groups of
                // agreement A1, or an empty set if A1 is not found.
                if (v.getServiceAgreementId() != null) {
                    ServiceAgreement sa = WebservicesOSGi.this.agreementService.getResource(v.getServiceAgreementId());
                    return sa != null ? ResourceGroupUtil.getGroupIds(sa) : Collections.emptySet();

                }
                Customer c = WebservicesOSGi.this.customerService.getResource(v.getCustomerId());
                return c != null ? ResourceGroupUtil.getGroupIds(c) : Collections.emptySet();
            }
        };
        // Enabled on every utility built by these factory methods, each of whose overrides may
        // return an empty set.
        serviceVisitUtil.setEmptyResourceGroupsEnabled(true);
        return serviceVisitUtil;
    }

    /**
     * Same lookup chain as getServiceVisitJSONUtil, but a rota visit names its route through
     * getRoute.
     */
    private RotaVisitJSONUtil getRotaVisitJSONUtil() {
        RotaVisitJSONUtil rotaVisitJSONUtil = new RotaVisitJSONUtil(customerService, agreementService) {
            @Override
            public Set<String> getResourceGroups(RotaVisit v) {
                if (!WebservicesOSGi.this.enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(v);
                }
                if (!Objects.equals(v.getRoute(), "unplanned")) {
                    Route r = WebservicesOSGi.this.routeService.getResource(v.getRoute());
                    return r != null ? ResourceGroupUtil.getGroupIds(r) : Collections.emptySet();
                } else if (v.getServiceAgreementId() != null) {
                    ServiceAgreement sa = WebservicesOSGi.this.agreementService.getResource(v.getServiceAgreementId());
                    return sa != null ? ResourceGroupUtil.getGroupIds(sa) : Collections.emptySet();
                } else {
                    Customer c = WebservicesOSGi.this.customerService.getResource(v.getCustomerId());
                    return c != null ? ResourceGroupUtil.getGroupIds(c) : Collections.emptySet();
                }
            }
        };
        rotaVisitJSONUtil.setEmptyResourceGroupsEnabled(true);
        return rotaVisitJSONUtil;
    }

    /**
     * A note's resource id is looked up only as a customer; a note on anything else resolves to no
     * customer and so to an empty set.
     */
    private NoteJSONUtil getNoteJSONUtil() {
        NoteJSONUtil noteUtil = new NoteJSONUtil() {
            @Override
            public Set<String> getResourceGroups(Note v) {
                if (!WebservicesOSGi.this.enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(v);
                }
                Customer c = WebservicesOSGi.this.customerService.getResource(v.getResourceId());
                return c != null ? ResourceGroupUtil.getGroupIds(c) : Collections.emptySet();
            }
        };
        noteUtil.setEmptyResourceGroupsEnabled(true);
        return noteUtil;
    }

    /**
     * Day route headers take their groups from their route, or an empty set if the route is not
     * found.
     */
    private DayRouteHeaderJSONUtil getDayRouteHeaderJSONUtil() {
        DayRouteHeaderJSONUtil dayRouteHeaderUtil = new DayRouteHeaderJSONUtil(employeeService, routeService) {
            @Override
            public Set<String> getResourceGroups(DayRouteHeader drh) {
                if (!WebservicesOSGi.this.enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(drh);
                }
                Route c = WebservicesOSGi.this.routeService.getResource(drh.getRouteId());
                return c != null ? ResourceGroupUtil.getGroupIds(c) : Set.of();
            }
        };
        dayRouteHeaderUtil.setEmptyResourceGroupsEnabled(true);
        return dayRouteHeaderUtil;
    }
    
    /**
     * Resolves an activity log's source through the service for its exact class; any other type,
     * including subclasses, leaves source null and yields an empty set.
     */
    private ActivityLogJSONUtil getActivityLogJSONUtil() {
        ActivityLogJSONUtil dayRouteHeaderUtil = new ActivityLogJSONUtil() {
            @Override
            public Set<String> getResourceGroups(ActivityLog al) {
                if (!WebservicesOSGi.this.enableEmptyResourceGroupFiltering.get()) {
                    return super.getResourceGroups(al);
                }
                AbstractResource source;
                Class<? extends AbstractResource> type = al.getSourceType();
                if (type == Route.class) {
                    source = WebservicesOSGi.this.routeService.getResource(al.getSourceId());
                } else if (type == Employee.class) {
                    source = WebservicesOSGi.this.employeeService.getResource(al.getSourceId());
                } else if (type == Customer.class) {
                    source = WebservicesOSGi.this.customerService.getResource(al.getSourceId());
                } else if (type == ServiceAgreement.class) {
                    source = WebservicesOSGi.this.agreementService.getResource(al.getSourceId());
                } else if (type == ResourceGroup.class) {
                    source = WebservicesOSGi.this.resourceGroupService.getResource(al.getSourceId());
                } else {
                    source = null;
                }

                return source != null ? ResourceGroupUtil.getGroupIds(source) : Set.of();
            }
        };
        dayRouteHeaderUtil.setEmptyResourceGroupsEnabled(true);
        return dayRouteHeaderUtil;
    }

    @Override
    public void registerResourceService(ResourceService<?> service, ResourceJSONUtil<?> jsonUtil) {
        if (service instanceof MonitorableService) {
            registerMonitorableService((MonitorableService) service);
        }
        resourceServices.put(service, jsonUtil);
    }

    private void activateResourceServices() {
        // Each queued service goes to the "resources" subdomain with the shared accessUtil.
        resourceServices.forEach((service, jsonUtil) -> registerResourceService(RESOURCE, service, jsonUtil, accessUtil));
    }

    /**
     * Starts the service's preload in the background and, while it is unfinished, keeps it in
     * preloadableServices so the access gate stays closed if disableDuringPreload is set.
     */
    private void registerPreloadableService(PreloadableService preloadableService, String typeId) {
        if (preloadThread == null) {
            preloadThread = TenantExecutors.newSingleThreadExecutor(propertyService.getTenantId(), "initializationTasks");
        }
        // A disabled servlet type still has its preload submitted, but with skip set to true.
        boolean skip = !WebServiceHandler.isServletEnabled(propertyUtils, typeId);
        preloadThread.submit(() -> {
            preloadableService.preload(skip);
        });
        // Checked after submission, so a preload that has already completed never enters the
        // pending set.
        if (!preloadableService.isPreloaded()) {
            preloadableServices.add(preloadableService);
            Consumer<String> listener = event -> {
                if (preloadableService.isPreloaded()) {
                    preloadableServices.remove(preloadableService);
                }
            };
            preloadableService.addPreloadedListener(listener);
            // Invoked once by hand in case the preload finished between the check above and the
            // listener being attached, which would otherwise leave the service pending with no
            // event to remove it.
            listener.accept("setup");
        }

    }
    
    /**
     * Every servlet built for one service lands on the same subdomain manager; the by-source and
     * by-date servlets are added only when the service implements those interfaces.
     */
    private void registerResourceService(String subdomain,ResourceService<?> service, ResourceJSONUtil jsonUtil, AccessUtil accessUtil) {
        if (service instanceof PreloadableService) {
            registerPreloadableService((PreloadableService) service, jsonUtil.getTypeId());
        }
        ResourceServlet<?> servlet = new ResourceServlet(service, jsonUtil, accessUtil, propertyUtils);
        registerHandlers(subdomain, servlet.getHandlers(), true);

        if (service instanceof ResourceBySourceService) {
            ResourceBySourceServlet<?> bySourceServlet = new ResourceBySourceServlet((ResourceBySourceService<?>) service, jsonUtil, accessUtil);
            registerHandlers(subdomain, bySourceServlet.getHandlers(), true);
        }
        if (service instanceof ResourceByDateService) {
            ResourceByDateServlet<?> byDateServlet = new ResourceByDateServlet((ResourceByDateService<?>) service, jsonUtil, accessUtil);
            registerHandlers(subdomain, byDateServlet.getHandlers(), true);
        }
    }

    /**
     * Public interface for deployments to register additional webservices.
     *
     * @param subdomain - Used to partition the webservice ns
     * @param webservice - the webservice to register
     */
    @Override
    public synchronized void registerWebservice(String subdomain, Webservice webservice) {
        if (webservice instanceof WebserviceAccessController) {
            ((WebserviceAccessController) webservice).setAccessHandler(accessUtil);
        }
        registerHandlers(subdomain, webservice.getHandlers(), webservice.isAuthenticationRequired());
    }

    /**
     * The secure flag is honoured only when the subdomain's manager is first created; later calls
     * reuse whatever manager already exists, secure or not.
     */
    private ServletManager getServletManager(String subdomain, boolean secure) {
        ServletManager servletManager = managers.get(subdomain);
        if (servletManager == null) {
            log.fine("Register " + subdomain + " servlet manager");
            if (secure) {
                // Secure managers also receive the authentication, employee and role services;
                // both kinds share the one accessController.
                servletManager = new SecureServletManager(
                        servletRegistry,
                        "/" + UrlTools.combine(serviceRoot, subdomain),
                        userAuthenticationService,
                        AuthenticationTokenUtil.getHeaderNames(),
                        accessController,
                        employeeService,
                        roleService,
                        propertyUtils);
            } else {
                servletManager = new ServletManager(servletRegistry, "/" + UrlTools.combine(serviceRoot, subdomain), AuthenticationTokenUtil.getHeaderNames(), accessController, propertyUtils);
            }
            managers.put(subdomain, servletManager);

        }
        return servletManager;
    }

    private void registerHandlers(String subdomain, ResourceHandler[] resourceHandlers, boolean secure) {
        // Tenant id and filtering are set on every handler before or after it joins the manager,
        // so each handler is configured whichever subdomain it lands in.
        ServletManager servletManager = getServletManager(subdomain, secure);
        // Register all resource handlers with the subdomain's servlet manager
        for (ResourceHandler h : resourceHandlers) {
            // Example: subdomain "resources" with URI "customer/ids" gives
            // "resources/customer/ids".
            String d = subdomain + "/" + h.getResourceURI();
            h.setTenantId(propertyService.getTenantId());

            servletManager.addResourceManager(h);
            // Only handlers whose full path matches the ids pattern get filtering enabled; all
            // others are explicitly disabled.
            h.setFilterResourcesEnabled(isFilterResourcesEnabled(d));
        }
    }

    private boolean isFilterResourcesEnabled(String uri) {
        // matches requires the whole string: "resources/customer/ids" is true, while
        // "resources/a/b/ids" and "smartboard/x/ids" are false.
        return uri.matches("resources/[^/]+/ids");
    }

    private void releaseServlets() {
        for (ServletManager m : managers.values()) {
            m.close();
        }
        // After clearing, a later getServletManager call would build fresh managers.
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

    protected void bindRotaService(RotaService rotaService) {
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
    
    protected void bindNotesService(NoteService notesService) {
        this.notesService = notesService;
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
        // propertyUtils is derived here, so this bind must run before activate, setupServlets and
        // readOidcProperties use it.
        propertyUtils = propertyService.getEnvironmentPropertyUtils();
    }

    protected void bindSLAService(SLAService slaService) {
        this.slaService = slaService;
    }

    protected void bindActivityService(ActivityLogService activityService) {
        this.activityService = activityService;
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

    @Override
    public void registerMonitorableService(MonitorableService service) {
        // A null service throws NullPointerException; a duplicate (by equals) is ignored.
        Preconditions.checkNotNull(service);
        if (!monitorableServices.contains(service)) {
            monitorableServices.add(service);
        }

    }

    protected void bindResourceGroupService(ResourceGroupService resourceGroupService) {
        this.resourceGroupService = resourceGroupService;
    }

    //CommandProvider commands
    /**
     * Enables or disables authentication on all currently registered secure
     * servlet managers.
     *
     * @param ci Supplies the argument true/false to set authentication on or off
     * @throws Exception
     */
    public void _setAuthentication(CommandInterpreter ci) throws Exception {

        // Without an argument nothing changes; only managers already in managers are updated, so
        // the authentication manager is not touched.
        String arg = ci.nextArgument();
        if (arg != null) {
            boolean authentication = Boolean.parseBoolean(arg);
            log.log(Level.INFO, "Authentication turned " + (authentication ? "on" : "off"));
            for (ServletManager m : managers.values()) {
                if (m instanceof SecureServletManager) {
                    ((SecureServletManager) m).setAuthenticationRequired(authentication);
                }
            }
        }
    }

    public void _setLogAccess(CommandInterpreter ci) throws Exception {
        String arg = ci.nextArgument();
        if (arg != null) {
            // The new value is applied only to secure managers that already exist; the log line
            // reports the current value even when no argument was given.
            logaccess = Boolean.parseBoolean(arg);
            for (ServletManager m : managers.values()) {
                if (m instanceof SecureServletManager) {
                    ((SecureServletManager) m).setLogUserAccess(logaccess);
                }
            }
        }
        log.log(Level.INFO, "Log user access turned " + (logaccess ? "on" : "off"));
    }

    /**
     * Toggles webservice access on or off, off = blocked
     *
     * @param ci
     * @throws Exception
     */
    public void _toggleWebservices(CommandInterpreter ci) throws Exception {
        // Flips the same field that disableWebservices and enableWebservices set directly.
        blockAccess = !blockAccess;
        log.log(Level.INFO, "Webservice access turned " + (blockAccess ? "off" : "on"));
    }

    /**
     * Stops waiting for pending preloadable services
     *
     * @param ci
     * @throws Exception
     */
    public void _forceInitialized(CommandInterpreter ci) throws Exception {
        // Lifts only the preload condition of the gate; the gate stays closed until
        // initializationDone if that has not been called. Listeners that fire later just remove an
        // absent entry.
        preloadableServices.clear();
        log.log(Level.INFO, "Webservice forced initialized");
    }

    public void _setWebserviceLogging(CommandInterpreter ci) throws Exception {
        String arg = ci.nextArgument();
        if (arg != null) {
            // Applied to every manager in managers, secure or not.
            logging = Boolean.parseBoolean(arg);
            for (ServletManager m : managers.values()) {
                m.setLogging(logging);
            }
        }
        log.log(Level.INFO, "Webservice logging turned " + (logging ? "on" : "off"));
    }
    
    public void _setFilterResourcesEnabled(CommandInterpreter ci) throws Exception {
        String arg = ci.nextArgument();
        if (arg != null) {
            // This sets filtering at manager level, separately from the per-handler flag that
            // registerHandlers derives from the URI.
            filterResources = Boolean.parseBoolean(arg);
            for (ServletManager m : managers.values()) {
                m.setFilterResourcesEnabled(filterResources);
            }
        }
        log.log(Level.INFO, "Webservice filter resources turned " + (filterResources ? "on" : "off"));
    }

    @Override
    public String getHelp() {
        return "\n---Webservices --\n"
                + "\ttoggleWebservices: turn webservice on and off\n"
                + "\tsetAuthentication true/false: turn Authentication on and off\n"
                + "\tsetLogAccess true/false: turn logging of access on and off\n"
                + "\tsetWebserviceLogging true/false: turn detailed logging on and off\n"
                + "\tsetFilterResourcesEnabled true/false: turn detailed logging on and off\n"
                + "\tsetDayLightSavingFix <date>  or - : turn fix on by <date> = yyyy-MM-dd eg. 2015-0328\n\n";
    }

    @Override
    public void disableWebservices() {
        this.log.warning("Disabling access to all webservices");
        // Closes the gate for all managers at once through the shared accessController.
        this.blockAccess = true;
    }

    @Override
    public void enableWebservices() {
        this.log.warning("Enabling access to all webservices");
        this.blockAccess = false;
    }

    @Override
    public void initializationDone() {
        this.log.info("Webservice initialization complete");
        // Until this runs, accessController reports true and isHealthy false.
        this.initialized = true;
    }

    @Override
    public JSONObject getStatus() {
        JSONObject result = new JSONObject();
        // On a JSONException the object is returned with whatever fields were put before the
        // failure.
        try {
            result.put("tenant", propertyService.getTenantId());
            result.put("healthy", isHealthy());
        } catch (JSONException e) {
            log.log(Level.SEVERE, "Cannot generate status message", e);
        }
        return result;
    }

    @Override
    public boolean isHealthy() {
        // Null entries are skipped, and an empty collection counts as healthy. Example: gate open
        // and one of three services unhealthy gives false.
        return !accessController.get() && monitorableServices.stream().filter(Objects::nonNull).allMatch(MonitorableService::isHealthy);
    }
}
