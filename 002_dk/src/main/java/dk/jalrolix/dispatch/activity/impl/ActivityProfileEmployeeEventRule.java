/*
 * Keeps each employee's daily activity log in step with changes to employees, routes, day-route
 * headers and activity logs. Four event handlers work out which employee and date are affected and
 * queue a refresh, keyed by employee id and date, on an asynchronous handler. That handler's
 * worker later recomputes the profile from the employee's day routes and contract and writes the
 * resulting properties onto the employee's log. When a route's own log changes, a shortcut copies
 * the route profile straight to the employee's log if the contracts match, without queuing.
 */
package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogApprovalStatus;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileDayRouteUtil;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.activity.WorktimeUtilBasis;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.AsyncResourceIdUpdateHandler;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ActivityProfileEmployeeEventRule extends AbstractResourceEventRule {
    protected final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Property key, read from the activitylogConfiguration set, that is handed to the refresh
     * handler together with the set name.
     */
    protected static final String ACTIVITYLOGSERVICE_DELAY_EMPLOYEE = "activitylogservice.delay.employee"; //$NON-NLS-1$

    /**
     * Each handler ignores the event source and passes only the event on; all four are registered
     * in getResourceHandlers.
     */
    private final ResourceEventHandler<Employee> employeeHandler = (source, event) -> handleEmployeeEvent(event);
    private final ResourceEventHandler<DayRouteHeader> dayRouteHeaderHandler = (source, event) -> handleDayRouteHeaderEvent(event);
    private final ResourceEventHandler<Route> routeHandler = (source, event) -> handleRouteEvent(event);
    private final ResourceEventHandler<ActivityLog> activityLogHandler = (source, event) -> handleActivityLogEvent(event);

    private final ActivityLogService activityLogService;
    private final RouteCalendar routeCalendar;
    private final DayRouteService dayRouteService;
    private final RouteService routeService;
    private final EmployeeService employeeService;
    private final ContractService contractService;
    private final AsyncResourceIdUpdateHandler employeeRefreshHandler;
    private final DayRouteTimeUtil dayRouteTimeUtil;
    private final ModuleUtil moduleUtil;
    private final WorktimeFinalUtil worktimeUtil;

    public ActivityProfileEmployeeEventRule(PropertyService propertyService, RouteService routeService,
            CustomerService customerService, EmployeeService employeeService, DayRouteService dayRouteService,
            RouteCalendar routeCalendar, Rota rota, ServiceAgreementService serviceAgreementService,
            ActivityLogService activityLogService, GeoDistanceService distanceService,
            ResourceProvider<Location> locationService) {
        this.activityLogService = activityLogService;
        this.routeCalendar = routeCalendar;
        this.employeeService = employeeService;
        this.routeService = routeService;
        // Both monitors read the activitylogConfiguration set, with true and 600 given as fallback
        // arguments, and are used only by the day-route time calculation below.
        PropertySetValueMonitor<Boolean> useActualVisitTimes = PropertySetValueMonitor.getBooleanValueMonitor(propertyService, "activitylogConfiguration",
                "workTimeByActualVisitTimes", true);
        PropertySetValueMonitor<Integer> splitWhenInactive = PropertySetValueMonitor.getIntegerValueMonitor(propertyService, "activitylogConfiguration",
                "workTimeSplitWhenInactive", 600);
        dayRouteTimeUtil = new DayRouteTimeUtil(distanceService, routeService, employeeService, customerService, propertyService, locationService, useActualVisitTimes,
                splitWhenInactive);
        contractService = ContractUtil.getContractService(propertyService);
        moduleUtil = ModuleUtil.getInstance(propertyService);
        this.dayRouteService = dayRouteService;
        // Shares the same contract service as the rule's own contract lookups, so time
        // registrations and profile calculation see the same contracts.
        worktimeUtil = new WorktimeFinalUtil(contractService, employeeService, activityLogService);

        // Every refresh request ends here: performAction receives an employee id and date and runs
        // the full recalculation in setEmployeeActivityProfile(String, LocalDate).
        employeeRefreshHandler = new AsyncResourceIdUpdateHandler(Employee.class.getSimpleName(), propertyService, "activitylogConfiguration", ACTIVITYLOGSERVICE_DELAY_EMPLOYEE) {

            @Override
            public void performAction(String resourceId, LocalDate date) {
                setEmployeeActivityProfile(resourceId, date);
            }
        };
        // The handler runs on its own single-thread tenant executor, so recalculations run one
        // after another on that thread rather than on the thread that raised the event.
        TenantExecutors.newSingleThreadExecutor(propertyService.getTenantId(), "ActivityLog Employee RefreshHandler").execute(employeeRefreshHandler);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Also closes the refresh handler that the constructor started.
        employeeRefreshHandler.close();
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(
                new DefaultResourceEventRuleHandler<>(Employee.class, employeeHandler),
                new DefaultResourceEventRuleHandler<>(ActivityLog.class, activityLogHandler),
                new DefaultResourceEventRuleHandler<>(Route.class, routeHandler),
                new DefaultResourceEventRuleHandler<>(DayRouteHeader.class, dayRouteHeaderHandler));
    }

    /**
     * Only logs dated today or later are considered, because the end date is null. A contract
     * change requeues every such log. A work-hours change requeues only the dates whose hours
     * differ, so a schedule changed only on Mondays requeues only the Monday logs.
     */
    private void handleEmployeeEvent(VersionUpdateEvent<Employee> event) {
        Employee e = event.getValue().getResource();
        Employee prev = event.getPreviousVersion();

        boolean newContract = ContractUtil.hasContractChanged(prev, e);
        boolean newSchedule = HoursSchedule.hasWorkHoursChanged(prev, e);

        if (newContract || newSchedule) {
            // set on activitylogs from today on
            for (ActivityLog ac : this.activityLogService.getResourcesBySource(Employee.class, e.getId(), LocalDate.now(), null)) {
                LocalDate d = ac.getDate();
                // Each log is requeued when the contract changed or the work hours for that log's
                // own date differ.
                if (newContract || HoursSchedule.hasWorkHoursChanged(prev, e, d)) {
                    requestEmployeeActivityProfileRecalculation(e.getId(), d);
                }
            }
        }
    }

    /**
     * A new header with no assignee refreshes the route's default employee. A new header with an
     * assignee refreshes that assignee. A change of assignee refreshes both the old and the new
     * employee, for example A to B refreshes A and B. A header whose assignee is unchanged
     * triggers nothing. The date always comes from the updated header.
     */
    private void handleDayRouteHeaderEvent(VersionUpdateEvent<DayRouteHeader> event) {
        DayRouteHeader updated = event.getValue().getResource();
        DayRouteHeader prev = event.getPreviousVersion();

        if (prev == null || !Objects.equals(updated.getAssignedEmployeeId(), prev.getAssignedEmployeeId())) {
            if (prev != null) {
                if (prev.getAssignedEmployeeId() != null) {
                    requestEmployeeActivityProfileRecalculation(prev.getAssignedEmployeeId(), updated.getDate());
                }
            } else {
                if (updated.getAssignedEmployeeId() == null) {
                    String defaultEmployee = routeService.getResource(updated.getRouteId()).getDefaultEmployee();
                    if (defaultEmployee != null) {
                        requestEmployeeActivityProfileRecalculation(defaultEmployee, updated.getDate());
                    }
                }
            }
            // Reached for both new and reassigned headers, so the current assignee is refreshed in
            // either case.
            if (updated.getAssignedEmployeeId() != null) {
                requestEmployeeActivityProfileRecalculation(updated.getAssignedEmployeeId(), updated.getDate());
            }
        }
    }

    /**
     * When a route is new or its default employee changes, every trunk log from today on is
     * requeued for the old and the new default employee. This covers all of those employees' logs,
     * not just the dates on which this route runs.
     */
    private void handleRouteEvent(VersionUpdateEvent<Route> event) {
        Route updated = event.getValue().getResource();
        Route prev = event.getPreviousVersion();

        if (prev == null || !Objects.equals(updated.getDefaultEmployee(), prev.getDefaultEmployee())) {
            if (prev != null && prev.getDefaultEmployee() != null) {
                activityLogService.getResourcesBySource(Employee.class, prev.getDefaultEmployee(), LocalDate.now(), null, ResourceBranchFilter.trunk)
                        .forEach( al ->
                            requestEmployeeActivityProfileRecalculation(al.getSourceId(), al.getDate())
                        );
            }
            if (updated.getDefaultEmployee() != null) {
                activityLogService.getResourcesBySource(Employee.class, updated.getDefaultEmployee(), LocalDate.now(), null, ResourceBranchFilter.trunk)
                        .forEach( al ->
                            requestEmployeeActivityProfileRecalculation(al.getSourceId(), al.getDate())
                        );
            }
        }
    }

    /**
     * routeId holds the log's source id, which is an employee id for employee-sourced logs. Only
     * route-sourced logs and, with time registration active, changed editable worktime on existing
     * employee logs lead to any work.
     */
    private void handleActivityLogEvent(VersionUpdateEvent<ActivityLog> event) {
        ActivityLog prev = event.getPreviousVersion();
        ActivityLog updated = event.getValue().getResource();
        String routeId = updated.getSourceId();
        LocalDate date = updated.getDate();
        if (updated.getSourceType() == Route.class) {
            DayRouteHeader drh = dayRouteService.getDayRouteHeader(routeId, date);
            Employee e = drh.getAssignedEmployee();
            if (e != null) {
                ActivityLog al = activityLogService.getActivityLogBySourceId(Employee.class, e.getId(), date);
                // Shortcut: the route log's own calculated profile is reused for the employee,
                // with that single header as the day's routes, instead of queuing a full
                // recalculation.
                if (employeeProfileMatchesRouteProfile(al, e, drh)) {
                    ActivityProfile ap = ActivityProfileDayRouteUtil.getCalculatedActivityProfileFromActivityLog(updated);
                    // Take the worktime from the route's activity log
                    ap.setWorkday(WorktimeUtilBasis.getRouteWorktime(updated));
                    setEmployeeActivityProfile(al, e, ap, date, List.of(drh));
                } else {
                    // Contracts differ, or the employee already covers several routes, so the
                    // profile is rebuilt from all of the employee's day routes on that date.
                    requestEmployeeActivityProfileRecalculation(e.getId(), date);
                }
            }
        }
        else if (updated.getSourceType() == Employee.class && prev != null && moduleUtil.isModuleActivated("dk.jalrolix.dispatch.timereg")
                && WorktimeUtilBasis.hasEditableWorktimeChanged(prev, updated)) {
            requestEmployeeActivityProfileRecalculation(updated.getSourceId(), date);
        }
    }

    /**
     * One route's profile cannot describe a day with several routes, so that case never matches.
     * Otherwise the contract ids are compared, each side falling back to the default contract. An
     * employee without a contract and a route without a contract therefore match through the
     * default.
     */
    private boolean employeeProfileMatchesRouteProfile(ActivityLog al, Employee e, DayRouteHeader drh) {
        if (al != null && ActivityLog.isAssignedSeveralRoutes(al)) {
            return false;
        }
        Contract employeeContract = getContract(e);
        Contract routeContract = getContract(List.of(drh));
        return employeeContract.getId().equals(routeContract.getId());
    }

    /**
     * Only queues the request. The actual recalculation happens later on the refresh handler's
     * thread.
     */
    public void requestEmployeeActivityProfileRecalculation(String sourceId, LocalDate date) {
        employeeRefreshHandler.requestRefresh(sourceId, date);
    }

    /**
     * Full recalculation for one date. It loads the employee's day-route headers for that date,
     * resolves each to its day route while excluding tentative versions, and picks the contract.
     * It then computes the profile and writes it onto the existing log, which may be null.
     */
    private void setEmployeeActivityProfile(String employeeId, LocalDate date) {
        var e = employeeService.getResource(employeeId);
        var dayRouteHeaders = dayRouteService.getResourcesBySource(Employee.class, employeeId, date, date);
        var dayRoutes = dayRouteHeaders.stream().map(x -> routeCalendar.getDayRoute(x.getRouteId(), x.getDate(), TentativeFilter.exclude)).collect(Collectors.toList());

        Contract contract = getContract(e, dayRouteHeaders);
        var apByRoute = dayRouteTimeUtil.calculateActivityProfileForDayRoute(dayRoutes, contract);
        var al = activityLogService.getActivityLogBySourceId(Employee.class, e.getId(), date);
        setEmployeeActivityProfile(al, e, apByRoute, date, dayRouteHeaders);
    }

    /**
     * Properties are collected into one map. Time registrations and approval status come first,
     * and only with time registration active. The route summary, scheduled worktime, route ids and
     * group ids follow, and a later put replaces an earlier value under the same key.
     */
    private void setEmployeeActivityProfile(ActivityLog al, Employee e, ActivityProfile apByRoute, LocalDate date, List<DayRouteHeader> dayRouteHeaders) {
        Map<String, String> propertyUpdateMap = new HashMap<>();
        if (moduleUtil.isModuleActivated("dk.jalrolix.dispatch.timereg")) {
            Contract contract = getContract(e, dayRouteHeaders);
            propertyUpdateMap.putAll(ActivityProfileUtil.getTimeRegistrations(e, contract, date, apByRoute, al, worktimeUtil));
            // Runs after the time registrations are in the map, so the approval status is set with
            // those values present.
            ActivityLogApprovalStatus.setApprovalStatus(al, propertyUpdateMap);
        }
        List<String> dayRouteIds = dayRouteHeaders.stream().map(DayRouteHeader::getRouteId).collect(Collectors.toList());
        propertyUpdateMap.putAll(RouteSummaryUtil.getRouteSummary(apByRoute));
        // Stays null when the employee has no schedule or no hours for the date, and the key is
        // then stored with a null value.
        List<When> hours = e.getWorkSchedule() != null ? e.getWorkSchedule().getWorkingHours(date) : null;
        propertyUpdateMap.put("scheduledWorktime", hours != null ? WorktimeUtilBasis.encodeWorktime(hours) : null);
        // Comma-joined route ids in header order; with no headers this is an empty string.
        propertyUpdateMap.put("route", String.join(",", dayRouteIds));
        ResourceGroupUtil.setGroupIds(propertyUpdateMap, ResourceGroupUtil.getGroupIds(e));
        setActivityProfile(e, al, date, propertyUpdateMap);
    }

    private void setActivityProfile(Employee e, ActivityLog al, LocalDate date, Map<String, String> propertyUpdateMap) {
        // An existing log is updated by its id through a service-user version modifier, and its
        // sourceType is written explicitly. With no log, the properties are addressed by Employee
        // type, employee id and date instead.
        if (al != null) {
            propertyUpdateMap.put("sourceType", ActivityLog.encodeSourceType(Employee.class));
            activityLogService.addResourceProperties(al.getId(), propertyUpdateMap, activityLogService.getVersionModifierFactory().getVersionModifier(al, Version.Users.service));
        } else {
            activityLogService.addResourceProperties(Employee.class, e.getId(), date, propertyUpdateMap);
        }
    }

    /**
     * The employee's own contract, otherwise the default contract. Used only by the contract
     * comparison in employeeProfileMatchesRouteProfile.
     */
    private Contract getContract(Employee e) {
        return Optional.ofNullable(ContractUtil.getContract(contractService, e)).orElseGet(() -> ContractUtil.getDefaultContract(contractService));
    }
    
    /**
     * With time registration active, the employee's contract is used, then the contract found from
     * the routes, then the default. Without it, the default contract is always used, whatever the
     * employee or routes hold.
     */
    private Contract getContract(Employee e, List<DayRouteHeader> dayRouteHeader) {
        Contract contract = null;
        if (moduleUtil.isModuleActivated("dk.jalrolix.dispatch.timereg")) {
            // If employee has no contract get contract from routes
            contract = Optional.ofNullable(ContractUtil.getContract(contractService, e)).orElseGet(() -> getContract(dayRouteHeader));
        } else {
            contract = ContractUtil.getDefaultContract(contractService);
        }
        return contract;
    }

    /**
     * Distinct route ids are taken in header order, skipping routes that cannot be loaded or have
     * no contract, and the first contract found wins. For routes R1 without a contract and R2 with
     * contract C, the result is C; an empty list gives the default.
     */
    private Contract getContract(List<DayRouteHeader> dayRouteHeader) {
        return dayRouteHeader.stream()
                .map(DayRouteHeader::getRouteId)
                .distinct()
                .map(routeService::getResource)
                .filter(Objects::nonNull)
                .map(e -> ContractUtil.getContract(contractService, e))
                .filter(Objects::nonNull)
                .findFirst()
                .orElseGet(() -> ContractUtil.getDefaultContract(contractService));
    }
}
