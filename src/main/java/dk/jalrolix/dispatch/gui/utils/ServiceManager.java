/*
 * Acts as the hub of one logged-in client session: it wires the backend services, holds shared UI
 * state and pushes changes of that state to listeners. The constructor stores the injected
 * services and derives the property-backed ones from the property service. It registers each
 * service under its resource class for generic lookup. Unless the role has the admin profile, it
 * narrows several property-backed services to the user's resource groups. Screens then share the
 * focused resource and date, filters, work mode, view configuration, drop target, shared-visit
 * toggles and visit controllers through this object. Focus and focus-clear notifications are
 * queued onto the Swing event thread, and GUI switches are read from the "gui_config" property
 * set.
 */
package dk.jalrolix.dispatch.gui.utils;

import com.google.common.base.Stopwatch;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.DutyRosterUtil;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.external.push.RotaInformSyncDateMonitor;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employeestate.EmployeeStateService;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.Filter;
import dk.jalrolix.dispatch.gui.ViewConfiguration;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.customer.VisitProfileEmployeeClientCache;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelectionList;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.items.ItemService;
import dk.jalrolix.dispatch.items.ItemUtil;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationFilter;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.location.impl.GeoLocationFilterSet;
import dk.jalrolix.dispatch.module.ModuleService;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningOperationUtil;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningProfileUtil;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningSuggestionServiceByCommand;
import dk.jalrolix.dispatch.planning.attributes.PlanningSuggestionState;
import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.resource.VisitAdHocDescriptionUtil;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitTimeRelationUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.servicepackage.ServicePackageService;
import dk.jalrolix.dispatch.servicepackage.ServicePackageUtil;
import dk.jalrolix.dispatch.sla.SLA;
import dk.jalrolix.dispatch.sla.SLAService;
import dk.jalrolix.dispatch.sla.SLAUtil;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;
import dk.jalrolix.sensing.measurement.MeasurementService;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * One instance exists per logged-in session and is built with every service it needs. Its static
 * helpers take the property service or the manager as an argument so they can be called without an
 * instance in hand.
 */
public class ServiceManager {

    private static final Logger LOGGER  = Logger.getLogger(ServiceManager.class.getCanonicalName());

    /**
     * Key in the "gui_config" property set read by isServiceAgreementParentsEnabled; when the key
     * or the set is missing, the switch counts as on.
     */
    public static final String ENABLE_SERVICEAGREEMEMT_PARENTS = "enableServiceagreementParents";
    /**
     * Key in the "gui_config" property set read by isCompositeVisitsEnabled, which also defaults
     * to on.
     */
    public static final String ENABLE_COMPOSITE_VISITS = "enableCompositeVisits";
    /**
     * May be null. In that case getLoggedInEmployee returns null, isSystemAdmin is false and every
     * getVersionModifier call throws OnlineException.
     */
    private final User loggedInUser;
    /**
     * May be null. hasProfile then returns false for every profile, so the session has no admin
     * profile and no context points.
     */
    private final Role loggedInRole;
    /**
     * Maps a resource class to the service that serves it; filled once in the constructor.
     * getResourceService returns the first key that is the same as, or a supertype of, the
     * requested class. HashMap iteration order is unspecified, so keys that share a subtype would
     * make the result depend on that order.
     */
    private final Map<Class<? extends AbstractResource>, ResourceService<? extends AbstractResource>> serviceMap = new HashMap<>();

    private final CalendarService calendarService;
    private final RotaCalendar routeCalendar;
    private final DayRouteService dayRouteService;
    private final RouteGroupService routeGroupService;
    private final RouteService routeService;
    private final ServiceAgreementService serviceAgreementService;
    private final DeliveryGroupService deliveryGroupService;
    private final CustomerService customerService;
    private final EmployeeService employeeService;
    private final PropertyService propertyService;
    private final InvoiceService invoiceService;
    private final DebtorService debtorService;
    private final CommandService commandService;
    private final ValidationService validationService;
    private final GeoLocationService geoLocationService;
    private final GeoDistanceService geoDistanceService;
    private final NoteService noteService;
    private final UserAuthenticationService userAuthenticationService;
    private final Rota rota;
    private final ReportService reportService;
    private final EmployeeStateService trackingService;
    private MeasurementService measurementService;

    private final ResourceGroupService resourceGroupService;
    private final ResourceGroupTree resourceGroupTree;
    /**
     * Built from the constructor's group filter, the user and the admin flag. It decides which
     * resources focusOn accepts, and its login groups drive both the group tree and the non-admin
     * service filtering.
     */
    private final ResourceGroupController resourceGroupController;
    private final ItemService itemService;
    private final QualificationService qualificationService;
    private final CancellationService cancellationService;
    private final ServicePackageService servicePackageService;
    private final RoleService roleService;
    private final ModuleService moduleService;
    private final SLAService slaService;
    private final ActivityTypeService taskTypeService;
    private final ContractService contractService;
    private final PlanningProfileService planningProfileService;
    private final PlanningOperationService planningOperationService;
    private final ActivityLogService activityService;
    private final DutyRosterService dutyRosterService;
    private final LocationService locationService;
    private final ClientLogService clientLogService;
    
    /**
     * One drag-and-drop controller shared by every screen that reads it through this manager.
     */
    private final DragAndDropController dragAndDropController = new DragAndDropController();
    /**
     * Customer ids for which shared visits are currently shown; changed by setShowSharedVisits and
     * read by setShowShared.
     */
    private final Set<String> showSharedVisits = new HashSet<>();
    
    /**
     * Current filter per filter id. A ConcurrentHashMap is used so that the compare-and-replace in
     * setFilter runs atomically for each id.
     */
    private final Map<String,Filter> filters = new ConcurrentHashMap<>();
    /**
     * Created lazily by getGeoLocationFilter on the first request.
     */
    private GeoLocationFilter geoLocationFilter;
    private PlanningOperation planningOperation;
    
    /**
     * The focused resource, or null when nothing is focused or the requested resource was not
     * included by the group controller.
     */
    private AbstractResource currentContextResource = null;
    /**
     * The focused date; focusCleared leaves it in place, so a later focusOn(LocalDate) combines it
     * with no resource.
     */
    private LocalDate currentContextDate = null;
    /**
     * Starts in calendar mode; setWorkMode notifies listeners only when the mode actually changes.
     */
    private WorkMode workMode = WorkMode.Calendar;

    /**
     * Listener sets are hash sets, so a listener added twice is held once and the notification
     * order is unspecified. Focus, focus-clear and filter notifications iterate over a copy, which
     * lets a listener remove itself during a callback.
     */
    private final Set<ContextListener> contextListeners = new HashSet<>();
    private final Set<ContextClearedListener> contextClearedListeners = new HashSet<>();
    private final Set<ViewConfigurationListener> viewListeners = new HashSet<>();
    private final Set<FilterListener> filterListeners = new HashSet<>();
    private final Set<Consumer<WorkMode>> workModeListeners = new HashSet<>();
    private ViewConfiguration viewConfiguration;

    /**
     * Random identifier generated once per manager and fixed for its lifetime; getClientId returns
     * it.
     */
    private final String clientId  = UUID.randomUUID().toString();
    private boolean online;
    private URL host;
    private final UIConfigurationManager uiConfigurationManager;
    private RouteSelectionList routeSelection;
    private final DayTimeIntervalUtil dayTimeIntervalUtil;
    private final VisitAdHocDescriptionUtil<ServiceVisit> visitAdHocDescriptionUtil;
    private final DutyRosterUtil dutyRosterUtil;
    private final RotaInformSyncDateMonitor externalSyncUtil;
    /**
     * Live view of "swingAsyncTimeout" in "gui_config", with 1300 as the default;
     * getSwingAsyncTimeout reads the current value on each call.
     */
    private final PropertySetValue<Long> swingAsyncTimeout;
    private final VisitProfileProvider visitProfileProvider;
    private final VisitProfileProvider visitProfilePackageProvider;
    /**
     * Immutable once the constructor builds it from Map.of. Lookup uses the exact class, unlike
     * serviceMap, which also matches subtypes.
     */
    private Map<Class<? extends AbstractResource>, TimeRelationUtil<? extends AbstractResource>> timeRelationMap;
    /**
     * Fallback type for getCustomerType when no customer id is given and none can be found;
     * changed only by setCustomerType.
     */
    private Customer.Type customerType = Customer.Type.External;
    private PlanningSuggestionServiceByCommand planningSuggestionProvider;
    
    public ServiceManager(
            User user,
            Set<String> groupFilter,
            Role role,
            RotaCalendar routeCalendar,
            DayRouteService dayRouteService,
            RouteService routeService,
            Rota rota,
            ServiceAgreementService serviceAgreementService,
            CustomerService customerService,
            DeliveryGroupService deliveryGroupService,
            EmployeeService employeeService,
            CalendarService calendarService,
            PropertyService propertyService,
            DebtorService debtorService,
            InvoiceService invoiceService,
            ValidationService validationService,
            CommandService commandService,
            GeoLocationService geoLocationService,
            GeoDistanceService geoDistanceService,
            NoteService noteService,
            ReportService reportService,
            ActivityLogService activityService,
            DutyRosterService dutyRosterService,
            UserAuthenticationService userAuthenticationService,
            EmployeeStateService trackingProxy,
            LocationService locationService,
            MeasurementService measurementService,
            RouteGroupService routeGroupService,
            ResourceGroupService resourceGroupService,
            ClientLogService clientLogService,
            RoleService roleService
    ) {
        this.loggedInUser = user;
        this.loggedInRole = role;
        // User and role must be assigned before this line because hasAdminProfile reads
        // loggedInRole; building the controller earlier would always see a non-admin.
        this.resourceGroupController = new ResourceGroupController(groupFilter, this.loggedInUser, hasAdminProfile());

        this.calendarService = calendarService;
        this.routeCalendar = routeCalendar;
        this.dayRouteService = dayRouteService;
        this.routeGroupService = routeGroupService;
        this.routeService = routeService;
        this.rota = rota;
        this.customerService = customerService;
        this.employeeService = employeeService;
        this.serviceAgreementService = serviceAgreementService;
        this.deliveryGroupService = deliveryGroupService;
        this.propertyService = propertyService;
        this.debtorService = debtorService;
        this.invoiceService = invoiceService;
        this.validationService = validationService;
        this.commandService = commandService;
        this.locationService = locationService;
        this.geoLocationService = geoLocationService;
        this.geoDistanceService = geoDistanceService;
        this.noteService = noteService;
        this.reportService = reportService;
        this.activityService = activityService;
        this.userAuthenticationService = userAuthenticationService;
        this.trackingService = trackingProxy;
        this.measurementService = measurementService;

        // These services are derived from the property service rather than injected, so they only
        // work once this.propertyService has been assigned above.
        this.itemService = ItemUtil.getItemService(this.propertyService);
        this.cancellationService = CancellationUtil.getCancellationService(this.propertyService);
        this.servicePackageService = ServicePackageUtil.getServicePackageService(this.propertyService);
        this.qualificationService = QualificationUtil.getQualificationService(this.propertyService);

        this.roleService = roleService;
        this.moduleService = ModuleUtil.getModuleService(this.propertyService);
        this.slaService = SLAUtil.getSLAService(this.propertyService);
        this.taskTypeService = ActivityTypeUtil.getActivityTypeService(this.propertyService);
        this.contractService = ContractUtil.getContractService(this.propertyService);
        this.planningProfileService = PlanningProfileUtil.getPlanningProfileService(this.propertyService);
        this.planningOperationService = PlanningOperationUtil.getPlanningOperationService(this.propertyService);

        this.resourceGroupService = resourceGroupService;
        this.dutyRosterService = dutyRosterService;
        this.clientLogService = clientLogService;

        // Must exist before the serviceMap entries below, which register it under
        // PlanningSuggestion. The filter-listener set it later uses is field-initialized, so it is
        // already available here.
        this.planningSuggestionProvider = getPlanningSuggestionServiceByCommand(commandService);
        // Each class registered here becomes reachable through getResourceService; a class left
        // out of this list makes that lookup return null.
        serviceMap.put(Employee.class,employeeService);
        serviceMap.put(Customer.class,customerService);
        serviceMap.put(ServiceAgreement.class,serviceAgreementService);
        serviceMap.put(ResourceGroup.class,resourceGroupService);
        serviceMap.put(Location.class,locationService);
        serviceMap.put(DeliveryGroup.class,deliveryGroupService);
        serviceMap.put(Cancellation.class,cancellationService);
        serviceMap.put(ServicePackage.class,servicePackageService);
        serviceMap.put(Route.class,routeService);
        serviceMap.put(RouteGroup.class,routeGroupService);
        serviceMap.put(Role.class, roleService);
        serviceMap.put(InvoiceCandidate.class,invoiceService);
        serviceMap.put(Qualification.class, qualificationService);
        serviceMap.put(ServiceVisit.class, routeCalendar);
        serviceMap.put(PlanningOperation.class, planningOperationService);
        serviceMap.put(PlanningProfile.class, planningProfileService);
        serviceMap.put(PlanningSuggestion.class, planningSuggestionProvider);
        serviceMap.put(DayRouteHeader.class, dayRouteService);
        serviceMap.put(Note.class, noteService);
        serviceMap.put(Command.class, commandService);
        serviceMap.put(Debtor.class, debtorService);
        serviceMap.put(ActivityLog.class, activityService);
        serviceMap.put(DutyDay.class, dutyRosterService);
        serviceMap.put(Contract.class, contractService);
        serviceMap.put(dk.jalrolix.dispatch.module.Module.class, moduleService);
        serviceMap.put(Violation.class, validationService);
        serviceMap.put(PropertySet.class, propertyService);
        serviceMap.put(RotaVisit.class, rota);
        serviceMap.put(GeoLocation.class, geoLocationService);
        serviceMap.put(GeoDistance.class, geoDistanceService);
        serviceMap.put(Item.class, itemService);
        serviceMap.put(SLA.class, slaService);
        serviceMap.put(ActivityType.class, taskTypeService);


        // Helpers bound to the property service; each is built once and exposed through a getter.
        this.dayTimeIntervalUtil = new DayTimeIntervalUtil(this.propertyService);
        this.visitAdHocDescriptionUtil = new VisitAdHocDescriptionUtil<>(this.propertyService);
        this.externalSyncUtil = new RotaInformSyncDateMonitor(this.propertyService, false);
        // The tree is seeded with the controller's login groups; the filtering step below reads
        // group ids from it.
        this.resourceGroupTree = new ResourceGroupTree(resourceGroupService, resourceGroupController.getLoginGroups());
        // Uses a default of 1300 when the property set holds no "swingAsyncTimeout" value.
        this.swingAsyncTimeout = PropertySetValueMonitor.getLongValueMonitor(propertyService, "gui_config", "swingAsyncTimeout", 1300L);
        
        // Group filtering applies only when the user maps to an employee record; with no user or
        // no matching employee, the services stay unfiltered.
        Employee e = getLoggedInEmployee();
        if(e != null){
            Set<String> groups = new HashSet<>();
            // For each login group, the ids returned by the subtree walk and by the walk to the
            // root are merged into one set, which becomes the visibility filter.
            getResourceGroupController().getLoginGroups().forEach(id->{
                resourceGroupTree.fetchResourceGroupSubTree(id, groups);
                resourceGroupTree.fetchResourceGroupPathToRoot(id, groups);
            });
            // Admins skip the filter. Only those of the six listed services that are
            // PropertyResourceServiceImpl instances receive it; any other implementation is left
            // untouched.
            if(!hasAdminProfile()){
                Arrays.asList(itemService,qualificationService,roleService,moduleService,taskTypeService,contractService)
                        .stream()
                        .filter(s->s instanceof PropertyResourceServiceImpl)
                        .map(s->(PropertyResourceServiceImpl)s)
                        .forEach(s->s.setResourceFilter(groups));
            }
        }

        // Receives the same task-type service instance that may have been given the group filter
        // above.
        this.dutyRosterUtil = new DutyRosterUtil(taskTypeService, this.propertyService, resourceGroupService);
        
        // Receives this manager while the constructor is still running. The visit-profile
        // providers and timeRelationMap are assigned below, so they are still null during this
        // call.
        this.uiConfigurationManager = new UIConfigurationManager(this);
        // When the visit-profile feature is enabled, profiles come from a property-backed cache
        // fed by the activity log. Otherwise a client cache computes them from customers,
        // agreements, calendar, day routes, rota and routes.
        if(VisitProfileUtil.getFeatureConfigurationMonitor(propertyService).isEnabled()) {
            this.visitProfileProvider = VisitProfileCache.createEmployeeVisitProfileCache(propertyService, activityService);
        } else {
            VisitProfileUtil visitProfileUtil = new VisitProfileEmployeesUtil(getCustomerService(),
                    getServiceAgreementService(), getRouteCalendar(),getDayRouteService(),getRota(),
                    getRouteService(),getPropertyService());
            
            this.visitProfileProvider = new VisitProfileEmployeeClientCache(visitProfileUtil,getRouteCalendar());
        }
        // The package profile provider is always the property-backed cache, whatever the feature
        // flag says.
        this.visitProfilePackageProvider = VisitProfileCache.createPackageVisitProfileCache(propertyService, activityService);
        // Only these three classes have a time-relation helper; getTimeRelationUtil returns null
        // for any other class.
        this.timeRelationMap = Map.of(RotaVisit.class, new RotaVisitTimeRelationUtil(getRota(), getServiceAgreementService()),
                ServiceVisit.class, new ServiceVisitTimeRelationUtil(),
                ServiceAgreement.class, new ServiceAgreementTimeRelationUtil());
    }

    /**
     * Wraps the command-backed suggestion service so its update stream can be held back by the
     * "planningPaused" filter. Each resourceUpdated call builds a new stream and adds one filter
     * listener to this manager and one refresh handler to the inherited stream; nothing here
     * removes them. While the filter is enabled, refreshes are dropped. When it is switched off,
     * every current suggestion is republished so the receivers catch up.
     */
    private PlanningSuggestionServiceByCommand getPlanningSuggestionServiceByCommand(CommandService commandService) {
        return new PlanningSuggestionServiceByCommand(commandService){
            @Override
            public ResourceEventStream<PlanningSuggestion> resourceUpdated() {
                // Copies whether refresh handling is enabled from the inherited resourceUpdated
                // stream, so the wrapper behaves the same in that respect.
                DefaultResourceEventStream<PlanningSuggestion> paused = new DefaultResourceEventStream<>(resourceUpdated.isRefreshHandlerEnabled());
                addFilterListener(l->{
                    // Only the filter with the id "planningPaused" affects this stream; changes to
                    // any other filter are ignored.
                    if(l.getId().equals("planningPaused")){
                        // Disabling the pause republishes all resources from getResources. The
                        // static PlanningSuggestionState.paused flag is updated only after that
                        // catch-up publish.
                        if(!l.isEnabled()){
                            getResources().forEach(ps->paused.publishRefresh(this,ps));
                        }
                        PlanningSuggestionState.paused = l.isEnabled();
                    }
                });
                resourceUpdated.addRefreshHandler((s,e)->{
                    // Reads the filter state when each refresh arrives, so a refresh that lands
                    // while paused is lost and is recovered only by the republish on resume.
                    if(!isFilterEnabled("planningPaused")){
                        paused.publishRefresh(s, e.getUpdated());
                    }
                });
                return paused;
            }
        };
    }
    
    /**
     * Logs only a stopped stopwatch. A running one produces just an info line saying nothing was
     * logged. Because the watch is stopped, both elapsed() reads return the same value. Example:
     * className "X", methodName "focusOn", 42 ms gives client key "guistopwatch.X" and message
     * "logtype=guistopwatch, methodName=focusOn, elapsedTimeInMiliSec=42".
     */
    public void logElapsedTime(Stopwatch stopwatchInstance, String className, String methodName) {
        
        boolean isRunning = stopwatchInstance.isRunning();
        
        if (isRunning==true) {
          LOGGER.log(Level.INFO, "className = " + className + ", methodName = " + methodName + ", StopWatch is still running. Nothing to log" );
          return; 
        }
        
        String elapsedTimeString = "guistopwatch." + className;
        getClientLogger().info(elapsedTimeString, "logtype=guistopwatch, methodName=" + methodName + ", elapsedTimeInMiliSec=" + stopwatchInstance.elapsed(TimeUnit.MILLISECONDS));
        LOGGER.log(Level.INFO, "className = " + className + ", methodName = " + methodName + ", elapsedTimeInMiliSec=" + stopwatchInstance.elapsed(TimeUnit.MILLISECONDS) );
        return;
    }
    
    
    public ClientLogService getClientLogger(){
        return clientLogService;
    }
    
    public NoteService getNoteService() {
        return noteService;
    }
    
    public RotaCalendar getRouteCalendar() {
        return routeCalendar;
    }

    public DayRouteService getDayRouteService() {
        return dayRouteService;
    }

    public RouteGroupService getRouteGroupService() {
        return routeGroupService;
    }

    public RouteService getRouteService() {
        return routeService;
    }
    
    public Rota getRota() {
        return rota;
    }

    public CustomerService getCustomerService() {
        return customerService;
    }

    public ServiceAgreementService getServiceAgreementService() {
        return serviceAgreementService;
    }

    public DeliveryGroupService getDeliveryGroupService() {
        return deliveryGroupService;
    }

    public EmployeeService getEmployeeService() {
        return employeeService;
    }

    public PropertyService getPropertyService() {
        return propertyService;
    }
    
    /**
     * Instance shortcut that uses this manager's property service.
     */
    public boolean isGuiPropertyEnabled(String key,boolean defaultvalue) {
        return isGuiPropertyEnabled(key, defaultvalue, propertyService);
    }
    
    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case. A stored value such as
     * "yes" or "1" therefore gives false even when the default is true. A missing key or property
     * set gives the default, carried through as the string "true" or "false".
     */
    public static boolean isGuiPropertyEnabled(String key,boolean defaultvalue,PropertyService propertyService) {
        String value = getGuiProperty(key, Boolean.toString(defaultvalue), propertyService);
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not parse boolean gui property, key=" + key + ", value=" + value, ex);
            return defaultvalue;
        }
    }

    public String getGuiProperty(String key,String defaultvalue) {
        return getGuiProperty(key, defaultvalue, propertyService);
    }
    
    /**
     * Returns the default when the "gui_config" property set is absent or the key maps to null,
     * because either case empties the Optional.
     */
    public static String getGuiProperty(String key,String defaultvalue,PropertyService propertyService) {
        return Optional.ofNullable(propertyService.getResource("gui_config"))
                .map(ps->ps.getProperty(key))
                .orElse(defaultvalue);
    }
    public InvoiceService getInvoiceService() {
        return invoiceService;
    }

    public CommandService getCommandService() {
        return commandService;
    }
    
    public DebtorService getDebtorService() {
        return debtorService;
    }

    public ReportService getReportService() {
        return reportService;
    }

    public ValidationService getValidationService() {
        return validationService;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    public GeoLocationService getGeoLocationService() {
        return geoLocationService;
    }

    public GeoDistanceService getGeoDistanceService() {
        return geoDistanceService;
    }
    
    public UserAuthenticationService getUserAuthenticationService() {
        return userAuthenticationService;
    }

    /**
     * Looks the employee up through the employee service on every call, using the user's external
     * system id; returns null when no user is logged in.
     */
    public Employee getLoggedInEmployee() {
        if(this.loggedInUser!=null) {
            return employeeService.getResource(loggedInUser.getExternalSystemId());
        }
        else {
            return null;
        }
    }
    
    /**
     * Uses the null version, so the resulting modifier is tied to no particular resource version.
     */
    public VersionModifier getVersionModifier() {
        return getVersionModifier(Version.getNullVersion());
    }
    
    /**
     * Takes the version from the resource, which must not be null.
     */
    public VersionModifier getVersionModifier(AbstractResource r) {
        return getVersionModifier(r.getVersion());
    }
    
    /**
     * Passes on the version's own tentative flag.
     */
    public VersionModifier getVersionModifier(Version version) {
        return this.getVersionModifier(version, version.isTentative());
    }
    
    /**
     * The final overload. It throws OnlineException when no user is logged in; otherwise the
     * user's external system id becomes the identity recorded by the modifier.
     */
    public VersionModifier getVersionModifier(Version version,boolean tentative) {
        if(loggedInUser==null) 
            throw new OnlineException("No user logged in");
        else 
            return DefaultVersionModifierFactory.getVersionModifier(version, loggedInUser.getExternalSystemId(), tentative);
    }

    public EmployeeStateService getTrackingService() {
        return trackingService;
    }

    public MeasurementService getMeasurementService() {
        return measurementService;
    }

    public ResourceGroupService getResourceGroupService() {
        return resourceGroupService;
    }

    public ResourceGroupTree getResourceGroupTree() {
        return resourceGroupTree;
    }

    public ResourceGroupController getResourceGroupController() {
        return resourceGroupController;
    }

    public ItemService getItemService() {
        return itemService;
    }
    
    public CancellationService getCancellationService() {
        return cancellationService;
    }
    
    public ServicePackageService getServicePackageService() {
        return servicePackageService;
    }

    public QualificationService getQualificationService() {
        return qualificationService;
    }

    public RoleService getRoleService() {
        return roleService;
    }

    public ModuleService getModuleService() {
        return moduleService;
    }
    
    public SLAService getSLAService() {
        return slaService;
    }
    
    public ActivityTypeService getActivityTypeService() {
        return taskTypeService;
    }

    public ContractService getContractService() {
        return contractService;
    }

    public PlanningProfileService getPlanningProfileService() {
        return planningProfileService;
    }
    
    public PlanningSuggestionServiceByCommand getPlanningSuggestionService() {
        return planningSuggestionProvider;
    }
    
    public PlanningOperationService getPlanningOperationService() {
        return planningOperationService;
    }

    public CalendarService getCalendarService() {
        return calendarService;
    }

    public ActivityLogService getActivityService() {
        return activityService;
    }

    public DutyRosterService getDutyRosterService() {
        return dutyRosterService;
    }

    /**
     * Instance shortcut for the static lookup on this manager.
     */
    @SuppressWarnings("unchecked")
    public <R extends AbstractResource> ResourceService<R> getResourceService(Class<? extends R> sourceType) {
        return getResourceService(sourceType,this);
    }
    
    @SuppressWarnings("unchecked")
    public static <R extends AbstractResource> ResourceService<R> getResourceService(Class<? extends R> sourceType, ServiceManager sm) {
        return (ResourceService<R>) sm.serviceMap.entrySet().stream()
                .filter(e->e.getKey().isAssignableFrom(sourceType))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    /**
     * Stores the flag and host together; no listener is told about the change.
     */
    public void setOnline(boolean b,URL host) {
        this.online = b;
        this.host = host;
    }

    public boolean isOnline() {
        return online;
    }

    public URL getHost() {
        return host;
    }

    /**
     * Builds a new ModuleUtil on every call, so the answer reflects the module and property
     * services at the time of the call.
     */
    public boolean isModuleActive(String moduleId) {
        return new ModuleUtil(moduleService,propertyService).isModuleActivated(moduleId);
    }

    public void addContextListener(ContextListener l) {
        contextListeners.add(l);
    }
    public void removeContextListener(ContextListener l) {
        contextListeners.remove(l);
    }

    public void addContextClearedListener(ContextClearedListener l) {
        contextClearedListeners.add(l);
    }
    public void removeContextClearedListener(ContextClearedListener l) {
        contextClearedListeners.remove(l);
    }
    
    public void addViewListener(ViewConfigurationListener l) {
        viewListeners.add(l);
    }
    public void removeViewListener(ViewConfigurationListener l) {
        viewListeners.remove(l);
    }
    
    public void addWorkModeListener(Consumer<WorkMode> l) {
        workModeListeners.add(l);
    }
    public void removeWorkModeListener(Consumer<WorkMode> l) {
        workModeListeners.remove(l);
    }
    
    /**
     * Notifies synchronously on the caller's thread, and only when the mode differs from the
     * current one; iteration runs over the live set.
     */
    public void setWorkMode(WorkMode mode) {
        if(this.workMode!=mode) {
            this.workMode = mode;
            workModeListeners.forEach(l->l.accept(mode));
        }
    }
    public WorkMode getWorkMode() {
        return workMode;
    }
    /**
     * Clears only the resource, not the date, at once on the caller's thread. Listeners run later
     * on the Swing event thread over a copy taken at that point. Each listener's exception is
     * logged, and the remaining listeners still run.
     */
    public void focusCleared(Class<? extends AbstractResource> resourceType) {
        currentContextResource = null;
        SwingUtilities.invokeLater(()->{
            List<ContextClearedListener> list = new LinkedList<>(contextClearedListeners);
            list.forEach(l->{
                try {
                    l.focusCleared(resourceType);
                }
                catch(Exception ex){
                    LOGGER.log(Level.INFO, "Context focusOn failed", ex);
                }
            });
        });
    }
    
    /**
     * A resource the group controller does not include is treated as null, which amounts to no
     * focus. A call with the same date and the same effective focus does nothing. State changes on
     * the caller's thread, and listeners run later on the Swing event thread.
     */
    public void focusOn(AbstractResource r,LocalDate date) {
        AbstractResource focus = Optional.ofNullable(r)
                .filter(getResourceGroupController()::isIncluded)
                .orElse(null);
        
        // Example: with date D current and nothing focused, focusing an excluded customer on D
        // becomes (null, D) and returns here without notifying anyone.
        if(Objects.equals(currentContextDate,date) && Objects.equals(currentContextResource,focus)) {
            return;
        }
        currentContextResource = focus;
        currentContextDate = date;
                       
        // Started before queueing, so the measured time covers the wait on the event queue plus
        // every listener call.
        Stopwatch watch = Stopwatch.createStarted();
        SwingUtilities.invokeLater(()->{
            List<ContextListener> list = new LinkedList<>(contextListeners);
            list.forEach(l->{
                try {
                    l.focusOn(focus,date);
                }
                catch(Exception ex){
                    LOGGER.log(Level.INFO, "Context focusOn failed", ex);
                }
            });
            watch.stop();
            if (focus != null && !(r instanceof PlanningSuggestion)) {
                // Performance logging of focus changes.
                // - do not log when there is no focus 
                // - do not log planning suggestion focus
                logElapsedTime(watch,this.getClass().getName(),"focusOn");
            }
        });
    }
    
    public AbstractResource getCurrentContext() {
        return currentContextResource;
    }

    /**
     * Handles only Customer.class. The id is taken from a focused Customer, or from the customer
     * id of a focused ServiceAgreement or ServiceVisit. Any other type, focus or absent focus
     * gives null, and resourceType must not be null.
     */
    public String getCurrentContext(Class<? extends AbstractResource> resourceType) {
        String id = null;
        if(resourceType.equals(Customer.class)) {
            if(currentContextResource instanceof Customer) {
                id = currentContextResource.getId();
            } else if (currentContextResource instanceof ServiceAgreement) {
                id = ((ServiceAgreement)currentContextResource).getCustomerId();
            } else if (currentContextResource instanceof ServiceVisit) {
                id = ((ServiceVisit)currentContextResource).getCustomerId();
            }
        }
        return id;
    }

    /**
     * Keeps the current date and changes only the resource.
     */
    public void focusOn(AbstractResource r) {
        focusOn(r,currentContextDate);
    }
    /**
     * Keeps the current resource and changes only the date.
     */
    public void focusOn(LocalDate date) {
        focusOn(currentContextResource,date);
    }
    
    public DragAndDropController getDragAndDropController() {
        return dragAndDropController;
    }

    /**
     * Inside one atomic compute, the stored filter is kept when it has the same enabled state and
     * the new one needs no action; otherwise the new one replaces it. Listeners fire only when the
     * new instance was stored, compared by identity. Example: stored enabled, new enabled without
     * action, so the old one is kept and nothing fires; new disabled, so it is stored and
     * listeners fire. Resubmitting the identical instance always fires.
     */
    public void setFilter(Filter filter) {
        Filter selected = filters.compute(filter.getId(), (id,current)->{
            if(current!=null && current.isEnabled()==filter.isEnabled() && !filter.isActionNeeded()){ // no need for change
                return current;
            }
            return filter;
        });
        if(selected==filter){
            for(FilterListener l : new LinkedList<>(filterListeners)) {
                l.filterChanged(filter);
            }
        }
    }
    
    /**
     * An id never set counts as disabled.
     */
    public boolean isFilterEnabled(String filterId) {
        Filter f = filters.get(filterId);
        return f!=null && f.isEnabled();
    }
    /**
     * One monitor per feature id, created on first request and reused afterwards.
     */
    Map<String, GuiFeatureConfigurationMonitor> featureMonitors = new ConcurrentHashMap<>();

    public boolean isFeatureEnabled(String featureId) {
        return isFeatureEnabled(featureId,getLoggedInEmployee());
    }
    /**
     * The employee may be null when no user is logged in; that null is passed straight to the
     * cached monitor.
     */
    public boolean isFeatureEnabled(String featureId, Employee employee) {
        GuiFeatureConfigurationMonitor monitor = featureMonitors.computeIfAbsent(featureId,x-> new GuiFeatureConfigurationMonitor(propertyService.getFeatureMonitor(featureId)));
        return monitor.isEnabled(employee);
    }
    
    /**
     * An id never set counts as needing no action.
     */
    public boolean isFilterActionNeeded(String filterId) {
        Filter f = filters.get(filterId);
        return f!=null && f.isActionNeeded();
    }
    
    public void addFilterListener(FilterListener l) {
        this.filterListeners.add(l);
    }
    public void removeFilterListener(FilterListener l) {
        this.filterListeners.remove(l);
    }

    public boolean hasProfile(String neededProfile) {
        return hasProfile(List.of(neededProfile));
    }

    /**
     * Same check as hasProfile(List).
     */
    public boolean hasUserProfile(List<String> neededProfiles) {
        return hasProfile(neededProfiles);
    }

    public boolean hasProfile(List<String> neededProfiles) {
        // Without a chosen role (a user with no employee record, or a tenant without roles) there
        // are no profiles.
        return this.loggedInRole != null && RoleUtil.hasAnyProfile(this.loggedInRole, neededProfiles);
    }

    /**
     * Requires the profile named "admin" on the logged-in role.
     */
    public boolean hasAdminProfile() {
        return this.hasProfile("admin");
    }

    /**
     * Depends on the user alone, not on the role, so it can be true while hasAdminProfile is
     * false.
     */
    public boolean isSystemAdmin() {
        return this.loggedInUser!=null && User.isSystemAdmin(this.loggedInUser);
    }

    public Role getLoggedInRole() {
        return this.loggedInRole;
    }

    /**
     * A context point with no configured profiles, whether the list is null or empty, is disabled
     * for every role, admins included.
     */
    public boolean isContextPointEnabled(String contextPoint) {
        List<String> allowedProfiles = uiConfigurationManager.getProfiles(contextPoint);
        return allowedProfiles!=null && !allowedProfiles.isEmpty() && hasProfile(allowedProfiles);
    }

    /**
     * Defaults to on when "gui_config" does not set the key.
     */
    public boolean isCompositeVisitsEnabled() {
        return isGuiPropertyEnabled(ENABLE_COMPOSITE_VISITS, true);
    }


    /**
     * Defaults to on when "gui_config" does not set the key.
     */
    public boolean isServiceAgreementParentsEnabled() {
        return isGuiPropertyEnabled(ENABLE_SERVICEAGREEMEMT_PARENTS, true);
    }


    public void setRouteSelection(RouteSelectionList routeSelection) {
        this.routeSelection = routeSelection;
    }

    public RouteSelectionList getRouteSelection() {
        return routeSelection;
    }

    public DayTimeIntervalUtil getDayTimeIntervalUtil() {
        return dayTimeIntervalUtil;
    }

    public VisitAdHocDescriptionUtil<ServiceVisit> getVisitAdHocDescriptionUtil() {
        return visitAdHocDescriptionUtil;
    }

    public DutyRosterUtil getDutyRosterUtil() {
        return dutyRosterUtil;
    }

    public RotaInformSyncDateMonitor getExternalSyncUtil(){
        return this.externalSyncUtil;
    }
    
    /**
     * Returns the monitored value at the time of the call, so property changes take effect without
     * a restart.
     */
    public long getSwingAsyncTimeout() {
        return swingAsyncTimeout.getValue();
    }
    
    /**
     * The first call creates the filter from the "geoLocationFilter" feature monitor and hands it
     * to the group controller; later calls return that same instance.
     */
    public GeoLocationFilter getGeoLocationFilter() {
        if(geoLocationFilter==null) {
            FeatureConfigurationMonitor monitor = new FeatureConfigurationMonitor(propertyService, "geoLocationFilter");
            this.geoLocationFilter = new GeoLocationFilterSet(monitor,getResourceGroupService());
            getResourceGroupController().setGeoLocationFilter(geoLocationFilter);
        }
        return geoLocationFilter;
    }
    
    public VisitProfileProvider getVisitProfileProvider() {
        return visitProfileProvider;
    }

    public VisitProfileProvider getVisitProfilePackageProvider() {
        return visitProfilePackageProvider;
    }
    
    /**
     * Only stored here; in this class nothing reads it apart from the getter.
     */
    private ServiceVisit dropTargetHead;
    
    public void setDropTargetHead(ServiceVisit v) {
        dropTargetHead = v;
    }

    public ServiceVisit getDropTargetHead() {
        return dropTargetHead;
    }

    /**
     * Passing show false for an id that was never added changes nothing.
     */
    public void setShowSharedVisits(String customerId,boolean show){
        if(show) {
            showSharedVisits.add(customerId);
        } else {
            showSharedVisits.remove(customerId);
        }
    }
    
    /**
     * Returns true when the id was added through setShowSharedVisits with show true and has not
     * been removed since; it modifies nothing.
     */
    public boolean setShowShared(String id){
        return showSharedVisits.contains(id);
    }

    public void setCustomerType(Customer.Type type) {
        this.customerType = type;
    }
    /**
     * Uses the given id or, when it is null, the customer derived from the current focus. Falls
     * back to the stored customerType when no id results or the service returns null for it.
     */
    public Customer.Type getCustomerType(String customerId) {
        String id = customerId != null ? customerId : getCurrentContext(Customer.class);
        return Optional.ofNullable(id)
                .map(getCustomerService()::getResource)
                .map(Customer::getType)
                .orElse(this.customerType);
    }
    
    /**
     * Visit controllers grouped by name; each group keeps a list, so one controller can be
     * registered more than once.
     */
    private Map<String,List<DisplayedVisitDayController<?,?>>> controllers = new HashMap<>();
    public void registerVisitController(String group,DisplayedVisitDayController<?,?> visitController) {
        // Creates the group's list on first registration.
        controllers.computeIfAbsent(group, x->new LinkedList<>()).add(visitController);
    }
    
    public void unregisterVisitController(DisplayedVisitDayController<?,?> visitController) {
        // Removes one occurrence from every group's list; groups left empty remain in the map.
        controllers.forEach((group,controllers)->controllers.remove(visitController));
    }
    
    /**
     * Searches only the "main" group and returns the first controller whose source id and current
     * day both match, or null. When that group is non-empty, sourceId and date must not be null.
     */
    public DisplayedVisitDayController<?,?> getVisitController(String sourceId,LocalDate date) {
        return controllers
                .getOrDefault("main", List.of())
                .stream()
                .filter(dvc->sourceId.equals(dvc.getSourceId())&&date.equals(dvc.getCurrentDay()))
                .findFirst()
                .orElse(null);
    }

    public List<DisplayedVisitDayController<?,?>> getVisitControllers() {
        return getVisitControllers("main");
    }
    /**
     * Returns a copy, so callers may change it without affecting the registrations.
     */
    public List<DisplayedVisitDayController<?,?>> getVisitControllers(String group) {
        return new ArrayList<>(controllers.getOrDefault(group, List.of()));
    }
    
    @SuppressWarnings("unchecked")
    public <R extends AbstractResource> TimeRelationUtil<R> getTimeRelationUtil(Class<R> type) {
        return (TimeRelationUtil<R>)timeRelationMap.getOrDefault(type, null);
    }

    /**
     * Each manager has its own attribute-factory controller; getFactory delegates to it.
     */
    private ResourceAttributeFactoryController resourceAttributeFactoryController = new ResourceAttributeFactoryController();

    public <T extends AbstractResource> ResourceAttributeFactory<T> getFactory(Class<T> resourceClass) {
        return resourceAttributeFactoryController.getFactory(resourceClass);
    }

    public ResourceAttributeFactoryController getResourceAttributeFactoryController() {
        return resourceAttributeFactoryController;
    }

    /**
     * Notifies every listener synchronously, even when the same configuration is set again.
     */
    public void setViewConfiguration(ViewConfiguration config) {
        this.viewConfiguration = config;
        this.viewListeners.forEach(l->l.changedView(config));
    }
    
    public ViewConfiguration getViewConfiguration() {
        return this.viewConfiguration;
    }

    public PlanningOperation getPlanningOperation() {
        return planningOperation;
    }

    /**
     * Plain holder; no listener is told about the change.
     */
    public void setPlanningOperation(PlanningOperation planningOperation) {
        this.planningOperation = planningOperation;
    }
    
    /**
     * Stays the same for the life of this manager, whereas a new manager gets a new id.
     */
    public String getClientId() {
        return clientId;
    }
    
}
