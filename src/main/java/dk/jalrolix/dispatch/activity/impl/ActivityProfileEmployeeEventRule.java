package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileDayRouteUtil;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyDayApprovalStatus;
import dk.jalrolix.dispatch.dutyroster.DutyRosterServiceFactory;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.dutyroster.WorktimeUtilBasis;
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

/**
 * Listens to changes of employees, routes, day route headers, activity logs and duty days. This rule keeps the
 * employee activity logs up to date by scheduling asynchronous recalculations of the employee activity profiles.
 */
public class ActivityProfileEmployeeEventRule extends AbstractResourceEventRule {

	/**
	 * Configuration key, under "activitylogConfiguration", for the delay before a queued employee
	 * recalculation runs.
	 */
	protected static final String ACTIVITYLOGSERVICE_DELAY_EMPLOYEE = "activitylogservice.delay.employee";
	protected final Logger log = Logger.getLogger(this.getClass().getName());

	private final ActivityLogService activityLogService;
	private final RotaCalendar routeCalendar;
	private final DayRouteService dayRouteService;
	private final RouteService routeService;
	private final EmployeeService employeeService;
	private final ContractService contractService;

	/**
	 * Collects recalculation requests by employee id and date and runs them on the worker thread
	 * started in the constructor.
	 */
	private final AsyncResourceIdUpdateHandler employeeRefreshHandler;
	private final DayRouteTimeUtil dayRouteTimeUtil;
	private final ModuleUtil moduleUtil;
	private final WorktimeFinalUtil worktimeUtil;

	private final ResourceEventHandler<Employee> employeeHandler = (source, event) -> handleEmployeeEvent(event);
	private final ResourceEventHandler<DayRouteHeader> dayRouteHeaderHandler = ((source, event) -> handleDayRouteHeaderEvent(event));
	private final ResourceEventHandler<Route> routeHandler = ((source, event) -> handleRouteEvent(event));
	private final ResourceEventHandler<ActivityLog> activityLogHandler = ((source, event) -> handleActivityLogEvent(event));
	private final ResourceEventHandler<DutyDay> dutyRosterHandler = ((source, event) -> handleDutyRosterEvent(event));

	/**
	 * Create event rule for employee activity profiles and start the worker thread that performs the
	 * scheduled recalculations.
	 *
	 * @param propertyService        - Property Service to get properties
	 * @param routeService           - Route Service to get routes and their default employees
	 * @param customerService        - Customer Service used for day route time calculation
	 * @param employeeService        - employee service to get employees
	 * @param dayRouteService        - Day route Service to get day route headers
	 * @param routeCalendar          - Route calendar to get day routes
	 * @param rota                   - The rota service
	 * @param serviceAgreementService - The service agreement service
	 * @param activityLogService     - The activity log service to retrieve and update activity logs
	 * @param distanceService        - The distance service for calculating distance between locations for day routes
	 * @param locationService        - The Service to access Location objects for day routes
	 * */
	public ActivityProfileEmployeeEventRule(PropertyService propertyService, RouteService routeService,
	                                        CustomerService customerService, EmployeeService employeeService, DayRouteService dayRouteService,
	                                        RotaCalendar routeCalendar, Rota rota,
	                                        ServiceAgreementService serviceAgreementService,
	                                        ActivityLogService activityLogService,
	                                        GeoDistanceService distanceService, ResourceProvider<Location> locationService
	) {
		this.activityLogService = activityLogService;
		this.routeCalendar = routeCalendar;
		this.employeeService = employeeService;
		this.routeService = routeService;
		// Defaults are true for actual visit times and 600 for the inactivity split. The monitors
		// track later property changes.
		PropertySetValueMonitor<Boolean> useActualVisitTimes = PropertySetValueMonitor.getBooleanValueMonitor(propertyService, "activitylogConfiguration", "workTimeByActualVisitTimes", Boolean.valueOf(true));
		PropertySetValueMonitor<Integer> splitWhenInactive = PropertySetValueMonitor.getIntegerValueMonitor(propertyService, "activitylogConfiguration", "workTimeSplitWhenInactive", 600);
		this.dayRouteTimeUtil = new DayRouteTimeUtil(distanceService, routeService, employeeService, customerService, propertyService, locationService, useActualVisitTimes, splitWhenInactive);

		this.contractService = ContractUtil.getContractService(propertyService);
		this.moduleUtil = ModuleUtil.getInstance(propertyService);
		this.dayRouteService = dayRouteService;
		this.worktimeUtil = new WorktimeFinalUtil(contractService, employeeService, DutyRosterServiceFactory.wrap(propertyService, activityLogService));
		this.employeeRefreshHandler = new AsyncResourceIdUpdateHandler(Employee.class.getSimpleName(), propertyService, "activitylogConfiguration", ACTIVITYLOGSERVICE_DELAY_EMPLOYEE) {
			@Override
			public void performAction(String resourceId, LocalDate date) {
				setEmployeeActivityProfile(resourceId, date);
			}
		};
		// The constructor starts a dedicated single worker thread for this tenant, so
		// recalculations run one at a time.
		TenantExecutors.newSingleThreadExecutor(propertyService.getTenantId(), "ActivityLog Employee RefreshHandler").execute(employeeRefreshHandler);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// The rule handlers shut down before the worker closes.
		employeeRefreshHandler.close();
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(
				new DefaultResourceEventRuleHandler<>(Employee.class, employeeHandler),
				new DefaultResourceEventRuleHandler<>(ActivityLog.class, activityLogHandler),
				new DefaultResourceEventRuleHandler<>(DutyDay.class, dutyRosterHandler),
				new DefaultResourceEventRuleHandler<>(Route.class, routeHandler),
				new DefaultResourceEventRuleHandler<>(DayRouteHeader.class, dayRouteHeaderHandler)
		);
	}

	/**
	 * Handle event rule for employee updates. If the contract or the work hours change, then recalculate the
	 * activity profiles from today on: all of them on a contract change, else those for the dates where the work hours changed.
	 */
	private void handleEmployeeEvent(VersionUpdateEvent<Employee> event) {
		Employee e = event.getValue().getResource();
		Employee prev = event.getPreviousVersion();

		// contract or work schedule has changed
		boolean newContract = ContractUtil.hasContractChanged(prev, e);
		boolean newSchedule = HoursSchedule.hasWorkHoursChanged(prev, e);
		if (newContract || newSchedule) {
			// employee activity logs from today on
			for (ActivityLog ac : activityLogService.getResourcesBySource(Employee.class, e.getId(), LocalDate.now(), null)) {
				LocalDate d = ac.getDate();
				if (newContract || HoursSchedule.hasWorkHoursChanged(prev, e, d)) {
					requestEmployeeActivityProfileRecalculation(e.getId(), d);
				}
			}
		}
	}

	/**
	 * Handle event rule for day route header updates.
	 *   If the employee assigned to a day route changed, the activity profiles of both the previous and the new
	 *   assignee are recalculated.
	 */
	private void handleDayRouteHeaderEvent(VersionUpdateEvent<DayRouteHeader> event) {
		DayRouteHeader updated = event.getValue().getResource();
		DayRouteHeader prev = event.getPreviousVersion();

		// assigned employee is updated
		if (prev == null || !Objects.equals(updated.getAssignedEmployeeId(), prev.getAssignedEmployeeId())) {
			// For an existing header, the former assignee is recalculated. The route's default
			// employee is not recalculated, even if the header became unassigned.
			if (prev != null) {
				if (prev.getAssignedEmployeeId() != null) {
					requestEmployeeActivityProfileRecalculation(prev.getAssignedEmployeeId(), updated.getDate());
				}
			} else if (updated.getAssignedEmployeeId() == null) {
				// if no assigned employee, then activity profile for default employee of route should be recalculated.
				// This can impact contract type, which impacts time registration of working hours.
				String defaultEmployee = routeService.getResource(updated.getRouteId()).getDefaultEmployee();
				if (defaultEmployee != null) {
					requestEmployeeActivityProfileRecalculation(defaultEmployee, updated.getDate());
				}
			}
			// The current assignee is always recalculated, whether the header is new or changed.
			if (updated.getAssignedEmployeeId() != null) {
				requestEmployeeActivityProfileRecalculation(updated.getAssignedEmployeeId(), updated.getDate());
			}
		}
	}

	/**
	 * Handle event for route changes. If the default employee changed, recalculate the trunk activity profiles from
	 * today on for both the previous and the new default employee.
	 */
	private void handleRouteEvent(VersionUpdateEvent<Route> event) {
		Route updated = event.getValue().getResource();
		Route prev = event.getPreviousVersion();

		// A new route, or a changed default employee, recalculates today-onward trunk logs for
		// both the old and the new default employee.
		if (prev == null || !Objects.equals(updated.getDefaultEmployee(), prev.getDefaultEmployee())) {
			if (prev != null && prev.getDefaultEmployee() != null) {
				activityLogService.getResourcesBySource(Employee.class, prev.getDefaultEmployee(),
								LocalDate.now(), null, ResourceBranchFilter.trunk)
						.forEach(al -> requestEmployeeActivityProfileRecalculation(al.getSourceId(), al.getDate()));
			}
			if (updated.getDefaultEmployee() != null) {
				activityLogService.getResourcesBySource(Employee.class, updated.getDefaultEmployee(),
								LocalDate.now(), null, ResourceBranchFilter.trunk)
						.forEach(al -> requestEmployeeActivityProfileRecalculation(al.getSourceId(), al.getDate()));
			}
		}
	}

	/**
	 * Handle event rule for route activity log updates. If the day route has an assigned employee, then the route
	 * activity profile is applied to the employee activity log when the profiles match; otherwise a recalculation
	 * of the employee activity profile is scheduled.
	 */
	private void handleActivityLogEvent(VersionUpdateEvent<ActivityLog> event) {
		//new version
		ActivityLog updated = event.getValue().getResource();
		String routeId = updated.getSourceId();

		LocalDate date = updated.getDate();
		// Only logs sourced from routes are handled. Employee logs written by this rule come back
		// as events and are ignored here, so those writes do not loop.
		if (updated.getSourceType() == Route.class) {
			DayRouteHeader drh = dayRouteService.getDayRouteHeader(routeId, date);
			Employee e = drh.getAssignedEmployee();
			if (e != null) {
				ActivityLog al = activityLogService.getActivityLogBySourceId(Employee.class, e.getId(), date);
				// When the profiles match, the route's own profile is applied directly. Otherwise,
				// a full recalculation from all the employee's day routes is queued.
				if (employeeProfileMatchesRouteProfile(al, e, drh)) {
					// contracts matches day route contract, then merge activity profiles
					ActivityProfile ap = ActivityProfileDayRouteUtil.getCalculatedActivityProfileFromActivityLog(updated);
					ap.setWorkday(WorktimeUtilBasis.getRouteWorktime(updated));
					// Only this header is passed, so the stored "route" value becomes this single
					// route id.
					setEmployeeActivityProfile(al, e, ap, date, List.of(drh));
				} else {
					requestEmployeeActivityProfileRecalculation(e.getId(), date);
				}
			}
		}
	}

	/**
	 * Handle event rule for duty roster updates. If the editable work time has changed, then the employee activity
	 * profile should be recalculated.
	 */
	private void handleDutyRosterEvent(VersionUpdateEvent<DutyDay> event) {
		DutyDay prev = event.getPreviousVersion();
		DutyDay updated = event.getValue().getResource();
		LocalDate date = updated.getDate();

		// New duty days (no previous version) are ignored. A change counts only when time
		// registration is active and the editable work time differs.
		if (prev != null && moduleUtil.isModuleActivated("dk.jalrolix.dispatch.timereg") &&
				WorktimeUtilBasis.hasEditableWorktimeChanged(prev, updated)) {
			requestEmployeeActivityProfileRecalculation(updated.getSourceId(Employee.class), date);
		}
	}

	// Check if the employee profile matches the day route profile, i.e., the employee is not assigned several routes
	// and the employee contract is the contract of the day route. If profiles are not matching, then a new employee
	// profile should be calculated and saved in the activity log.
	private boolean employeeProfileMatchesRouteProfile(ActivityLog al, Employee e, DayRouteHeader drh) {
		// A missing employee log is not treated as several routes, so the decision falls to the
		// contract comparison.
		if (al != null && ActivityLog.isAssignedSeveralRoutes(al)) {
			return false;
		}
		Contract employeeContract = getContract(e);
		Contract routeContract = getContract(List.of(drh));
		// Both sides fall back to the default contract. An employee and a route that both lack a
		// specific contract therefore match.
		return employeeContract.getId().equals(routeContract.getId());
	}

	/**
	 * Schedule a recalculation of the employee activity profile on a worker thread (delayed as configured by
	 * {@link #ACTIVITYLOGSERVICE_DELAY_EMPLOYEE}).
	 */
	public void requestEmployeeActivityProfileRecalculation(String sourceId, LocalDate date) {
		employeeRefreshHandler.requestRefresh(sourceId, date);
	}

	/**
	 * Load employee and its day routes for the date, calculate the employee activity profile and write it to the
	 * activity log.
	 * */
	private void setEmployeeActivityProfile(String employeeId, LocalDate date) {
		// Runs on the worker thread after the configured delay.
		Employee e = employeeService.getResource(employeeId);

		List<DayRouteHeader> dayRouteHeaders = dayRouteService.getResourcesBySource(Employee.class, employeeId, date, date);
		// Tentative visits are excluded from the day routes used for the calculation.
		List<DayRoute> dayRoutes = dayRouteHeaders.stream()
				.map(x -> routeCalendar.getDayRoute(x.getRouteId(), x.getDate(), TentativeFilter.exclude))
				.collect(Collectors.toList());

		Contract contract = getContract(e, dayRouteHeaders);
		ActivityProfile apByRoute = dayRouteTimeUtil.calculateActivityProfileForDayRoute(dayRoutes, contract);

		ActivityLog al = activityLogService.getActivityLogBySourceId(Employee.class, e.getId(), date);
		setEmployeeActivityProfile(al, e, apByRoute, date, dayRouteHeaders);
	}

	/** Perform update of employee activity profile.
	 *  Log information
	 *   - time registrations and approval status (if the time registration module is activated)
	 *   - route summary
	 *   - scheduled work time (based on employee schedule)
	 *   - list of routes the employee has been assigned
	 *   - group IDs
	 * */
	private void setEmployeeActivityProfile(ActivityLog al, Employee e, ActivityProfile apByRoute, LocalDate date, List<DayRouteHeader> dayRouteHeaders) {
		// All properties are collected first and then written to the log in a single update.
		Map<String, String> propertyUpdateMap = new HashMap<String, String>();
		if (moduleUtil.isModuleActivated("dk.jalrolix.dispatch.timereg")) {
			Contract contract = getContract(e, dayRouteHeaders);
			propertyUpdateMap.putAll(ActivityProfileUtil.getTimeRegistrations(e, contract, date, apByRoute, al, worktimeUtil));
			DutyDayApprovalStatus.setApprovalStatus(al, propertyUpdateMap);
		}

		List<String> dayRouteIds = dayRouteHeaders.stream().map(DayRouteHeader::getRouteId).collect(Collectors.toList());
		propertyUpdateMap.putAll(RouteSummaryUtil.getRouteSummary(apByRoute));
		// Without a work schedule, or without hours for the date, scheduledWorktime is put as
		// null.
		List<When> hours = e.getWorkSchedule() != null ? e.getWorkSchedule().getWorkingHours(date) : null;
		propertyUpdateMap.put("scheduledWorktime", hours != null ? WorktimeUtilBasis.encodeWorktime(hours) : null);

		// Comma-joined in header order and not de-duplicated. No headers gives an empty string.
		propertyUpdateMap.put("route", String.join(",", dayRouteIds));
		ResourceGroupUtil.setGroupIds(propertyUpdateMap, ResourceGroupUtil.getGroupIds(e));

		setActivityProfile(e, al, date, propertyUpdateMap);
	}

	// Write the properties to the existing employee activity log, or create one if none exists
	private void setActivityProfile(Employee e, ActivityLog al, LocalDate date, Map<String, String> propertyUpdateMap) {
		if (al != null) {
			// sourceType is set explicitly only when updating an existing log. The create path
			// passes Employee as its source class.
			propertyUpdateMap.put("sourceType", ActivityLog.encodeSourceType(Employee.class));
			// Marks the update as made by the service user.
			activityLogService.addResourceProperties(al.getId(), propertyUpdateMap, activityLogService.getVersionModifierFactory().getVersionModifier(al, Version.Users.service));
		} else {
			activityLogService.addResourceProperties(Employee.class, e.getId(), date, propertyUpdateMap);
		}
	}

	/**
	 * Get contract for employee - employee specific first and general used if not specified.
	 * */
	private Contract getContract(Employee e) {
		return Optional.ofNullable(ContractUtil.getContract(contractService, e))
				.orElseGet(() -> ContractUtil.getDefaultContract(contractService));
	}

	/**
	 * Get contract for employee. If the time registration module is activated, the employee specific contract is
	 * used first and the contract of the day routes otherwise; if not activated, the general contract is used.
	 * */
	private Contract getContract(Employee e, List<DayRouteHeader> dayRouteHeader) {
		// Without time registration, the default contract is used even if the employee has a
		// specific contract.
		Contract contract = null;
		if (moduleUtil.isModuleActivated("dk.jalrolix.dispatch.timereg")) {
			contract = Optional.ofNullable(ContractUtil.getContract(contractService, e))
					.orElseGet(() -> getContract(dayRouteHeader));
		} else {
			contract = ContractUtil.getDefaultContract(contractService);
		}
		return contract;
	}

	/**
	 * Get contract of the first route that has one, the general contract if none has.
	 * */
	private Contract getContract(List<DayRouteHeader> dayRouteHeader) {
		// Route ids are de-duplicated, and routes that cannot be found are skipped. The first
		// contract in header order wins. No headers, or none with a contract, yields the default
		// contract.
		return dayRouteHeader.stream().map(DayRouteHeader::getRouteId).distinct()
				.map(routeService::getResource)
				.filter(Objects::nonNull)
				.map(e -> ContractUtil.getContract(contractService, e))
				.filter(Objects::nonNull)
				.findFirst()
				.orElseGet(() -> ContractUtil.getDefaultContract(contractService));
	}

}
