/*
 * Pushes service visits and rota visits to an external calendar, while subclasses do the
 * calendar-specific writes through the abstract updateCalendar, updateInformCalendar,
 * cleanInformCalendar and cleanExternalCalendar methods. A rota visit update fans out one task per
 * sync date onto a shared fixed thread pool. Each task resolves that date's service visit and
 * cleans it, updates it or marks it as owned by the calendar, and the per-date property maps are
 * then gathered under date-specific property ids. A separate inform path totals minutes per
 * service agreement and date for updateInformCalendar. That path runs in handleInformSync only for
 * versions written by curasync; other writers just mark the inform command pending. activate must
 * be called before command handling runs, and deactivate undoes it and closes the property
 * monitors.
 */
package dk.jalrolix.dispatch.calendar.external.push;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.RepeatedVisitUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.command.ResourceCommandHandler;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaInformCommandUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class ExternalCalendarFactory implements ExternalCalendar {

	/**
	 * Marker written as curaId, with curaVersion "0", into a date's properties when the service
	 * visit for that date is owned by something other than the rota.
	 */
	protected static final String IN_CALENDAR = "inCalendar";
	protected final Logger log = Logger.getLogger(getClass().getName());
	protected ServiceVisitService routeCalendar;
	private Rota rota;
	private DayRouteService dayRouteService;
	protected EmployeeService employeeService;
	protected ServiceAgreementService serviceAgreementService;
	private RouteService routeService;
	protected final ResourceGroupService resourceGroupService;
	private RotaVisitFamilyUtil rotaFamilyUtil;
	private ServiceVisitFamilyUtil serviceVisitFamilyUtil;
	private String errorSubtype;
	private final ExecutorService fixedPool;
	private RotaInformSyncDateMonitor syncUtil;
	/**
	 * Read on every call, so a change to the property switches the inform path on or off without
	 * rebuilding this object.
	 */
	private final PropertySetValueMonitor<Boolean> syncInformRota;
	private final RotaInformCommandUtil informRotaCommandUtil;
	private final PropertySetValueMonitor<Boolean> setInCalendarOnRotaVisit;
	private ResourceCommandHandler<RotaVisit> commandHandler;

	/**
	 * Only builds collaborators: the thread pool is sized per tenant from a property, and the
	 * command handler writes as curasync. Nothing listens to rota updates until activate is
	 * called.
	 */
	public ExternalCalendarFactory(ServiceVisitService routeCalendar,
			Rota rota, DayRouteService dayRouteService,
			EmployeeService employeeService, CustomerService customerService,
			ServiceAgreementService serviceAgreementService,
			RouteService routeService, PropertyService propertyService,
			ResourceGroupService resourceGroupService, String errorSubtype) {
		this.routeCalendar = routeCalendar;
		this.rota = rota;
		this.serviceVisitFamilyUtil = new ServiceVisitFamilyUtil(routeCalendar);
		this.rotaFamilyUtil = new RotaVisitFamilyUtil(rota);
		this.dayRouteService = dayRouteService;
		this.employeeService = employeeService;
		this.serviceAgreementService = serviceAgreementService;
		this.routeService = routeService;
		this.resourceGroupService = resourceGroupService;
		this.syncUtil = new RotaInformSyncDateMonitor(propertyService, true);
		this.fixedPool = TenantExecutors.newFixedThreadPool(
				propertyService.getTenantId(),
				getThreadPoolSize(propertyService), getClass()
						.getSimpleName());
		this.errorSubtype = errorSubtype;
		this.syncInformRota = RotaInformCommandUtil
				.getInformRotaEnabled(propertyService);
		this.informRotaCommandUtil = new RotaInformCommandUtil(propertyService, rotaFamilyUtil);
		setInCalendarOnRotaVisit = PropertySetValueMonitor.getBooleanValueMonitor(propertyService, "serverconfiguration", "setInCalendarOnRotaVisit", true);
		commandHandler = new ResourceCommandHandler<RotaVisit>(RotaVisit.class, rota, propertyService, informRotaCommandUtil, Version.Users.curasync);
	}

	/**
	 * Registers the handler's side-effect and cache-refresh hooks before starting it, so no rota
	 * update arrives at a handler that has not been registered.
	 */
	public void activate() {
		rota.resourceUpdated().addSideEffectHandler(
				commandHandler.getResourceHandler());	
		rota.resourceUpdated().addCacheRefreshHandler(
				commandHandler.getResourceRefreshHandler());	
		commandHandler.start();
	}

	/**
	 * Unregisters in the same order as activate and stops the handler. The two monitors closed
	 * here are not reopened by activate.
	 */
	public void deactivate() {
		rota.resourceUpdated().removeSideEffectHandler(
				commandHandler.getResourceHandler());	
		rota.resourceUpdated().removeCacheRefreshHandler(
				commandHandler.getResourceRefreshHandler());	
		commandHandler.stop();
		syncInformRota.close();
		setInCalendarOnRotaVisit.close();
	}

	/**
	 * 50 is passed as the default for the pool size.
	 */
	public static int getThreadPoolSize(PropertyService propertyService) {
		return PropertySetValue.getIntegerValue(propertyService,
				"serverconfiguration",
				"dk.jalrolix.dispatch.calendar.threadpoolsize", 50).getValue();
	}

	/**
	 * Requests an inform command against the given version as curasync. Any failure is only
	 * logged, so the calling calendar update still returns its map.
	 */
	private void pendingInformExternalCalendar(String rotaId, Version version) {
		try {
			VersionModifier vm = rota.getVersionModifierFactory()
					.getVersionModifier(version, Version.Users.curasync);
			informRotaCommandUtil.requestCommand(rota, rotaId,vm);
			log.info("Pending roll out RotaVisit to external inform calendar, rotavisit="
					+ rotaId);
		} catch (Exception ex) {
			log.log(Level.SEVERE,
					"could not set pending roll out to external inform calendar, rotavisit=" + rotaId,
					ex);
		}
	}

	/**
	 * The error key includes the subtype, so with subtype "X" the key is "curaErrorX".
	 */
	@Override
	public String getExternalErrorSubId() {
		return "curaError" + this.errorSubtype;
	}

	/**
	 * Child visits reach the calendar through their parent's children list, and slave visits
	 * through their master's merged employee list. Visits on the "unplanned" route are never
	 * pushed.
	 */
	@Override
	public boolean acceptUpdate(ServiceVisit prev, ServiceVisit current) {
		return !(current.isDeleted() || RotaVisitFamilyUtil.isChild(current)
				|| ("unplanned".equals(current.getRouteId()))
				|| SlaveVisitRule.isSlaveVisit(current));
	}

	protected abstract Map<String, String> updateCalendar(
			List<Employee> prevEmployees, List<Employee> currentEmployees,
			ServiceVisit current, List<ServiceVisit> children, Route route)
			throws IOException;

	public abstract Map<String, String> updateInformCalendar(RotaVisit current,
			List<ServiceAgreement> serviceAgreements,
			Map<LocalDate, WhenDate> whenByDate,
			Map<LocalDate, Map<String, Integer>> minutesByDate,
			Map<LocalDate, ResourceGroup> responsibleOrganization)
			throws IOException;

	public abstract Map<String, String> cleanInformCalendar(RotaVisit current)
			throws IOException;

	abstract protected Map<String, String> cleanExternalCalendar(
			ServiceVisit current) throws IOException;

	/**
	 * The subclass is called only when the visit carries an external reference; otherwise the
	 * result is an empty map.
	 */
	@Override
	public Map<String, String> cleanCalendar(ServiceVisit current)
			throws IOException {
		Map<String, String> propertyUpdate = new TreeMap<>();
		if (ExternalResource.hasExternalReference(current)) {
			propertyUpdate = this.cleanExternalCalendar(current);
		}
		return propertyUpdate;
	}

	/**
	 * Adds every date that already has date-specific properties to the configured sync dates, so
	 * such dates are revisited even when they fall outside the window.
	 */
	protected Set<LocalDate> getRotaSynsDates(RotaVisit current) {
		Set<LocalDate> dates = getRotaSynsDates();
		dates.addAll(RepeatedServiceVisit.getDateSpecificPropertyDates(current));
		return dates;
	}

	/**
	 * Removes dates that carry their own date-specific properties from the inform dates.
	 */
	protected Set<LocalDate> getRotaInformDates(RotaVisit current) {
		Set<LocalDate> dates = syncUtil.getRotaInformDates();
		dates.removeAll(RepeatedServiceVisit.getDateSpecificPropertyDates(current));
		return dates;
	}

	@Override
	public Set<LocalDate> getRotaSynsDates() {
		return syncUtil.getRotaSynsDates();
	}

	/**
	 * Cleans only dates that have date-specific properties. A service visit owned by the rota is
	 * cleaned directly. A missing visit whose date still holds an external reference is cleaned
	 * through a deleted visit built from the rota visit. Visits owned by the calendar are left
	 * untouched.
	 */
	@Override
	public Map<String, String> cleanCalendar(RotaVisit current) throws IOException {
		Map<String, String> idMap = new TreeMap<>();
		for (LocalDate date : RepeatedServiceVisit.getDateSpecificPropertyDates(current)) {
			String visitId = ServiceVisit.getComposedId(current.getId(), date);
			ServiceVisit exsistingVisit = routeCalendar.getResource(visitId, TentativeFilter.exclude);
			Map<String, String> dateMap = new TreeMap<>();
			try {
				if (exsistingVisit != null
						&& exsistingVisit.getCurrentOwner() == ServiceVisit.Origin.Rota) {
					dateMap = this.cleanCalendar(exsistingVisit);
				} else if (exsistingVisit == null && ExternalResourceUtil.hasExternalReference(date, current)) {
					exsistingVisit = RepeatedServiceVisit.getDeletedServiceVisit(current, date);
					dateMap = this.cleanCalendar(exsistingVisit);
				}
			} catch (IOException e) {
				log.log(Level.SEVERE, "Could not clean external calendar. visitId="
							+ exsistingVisit.getId(),e);
				dateMap.put(this.getExternalErrorSubId(), e.getMessage());
			}
			// Dates with nothing to report get no entry at all in the result.
			if (!dateMap.isEmpty()) {
				idMap.put(RepeatedServiceVisit.getDateSpecificPropertiesId(date),
						ResourceUtil.encodeProperties(dateMap));
			}
		}
		// The pending mark is written into the returned map only when inform sync may be triggered
		// by this writer and the rota visit itself has an external reference.
		if (mayChangeExternalRotaCommand(current)
				&& ExternalResource.hasExternalReference(current)) {
			informRotaCommandUtil.setPending(idMap);
		}
		return idMap;
	}

	/**
	 * Same filter as for service visits, except that the "unplanned" route check does not apply.
	 */
	@Override
	public boolean acceptUpdate(RotaVisit prev, RotaVisit current) {
		return !(current.isDeleted()
				|| RotaVisitFamilyUtil.isChild(current)
				|| SlaveVisitRule.isSlaveVisit(current));
	}

	@Override
	public Map<String, String> updateCalendar(RotaVisit prev, RotaVisit current)
			throws IOException {
		Map<String, String> idMap = new TreeMap<>();
		if (!acceptUpdate(prev, current)) {
			return idMap;
		}
		// Children are resolved once and shared read-only by every per-date task.
		List<RotaVisit> rotachildren = RotaVisitFamilyUtil.isParent(current) ? rotaFamilyUtil
				.getChildren(current) : Collections.emptyList();
		List<RepeatedServiceVisit> repeatedChildren = RepeatedVisitUtil
				.getRepeatedVisits(rotachildren);
		// Concurrent because the pool tasks write into it in parallel. Values are wrapped in
		// Optional because ConcurrentHashMap rejects null values; an empty Optional becomes a null
		// value in idMap below.
		Map<String, Optional<String>> all = new ConcurrentHashMap<>();
		Queue<Future<?>> tasks = new LinkedList<>();
		this.getRotaSynsDates(current).forEach(d -> {
			tasks.add(fixedPool.submit(() -> {
				this.updateCalendar(prev, current, d, repeatedChildren, all);
			}));
		});
		// Waits for every task. A failed or interrupted task is logged and the loop continues, so
		// the other dates are still returned; the failed date simply has no entry.
		while (!tasks.isEmpty()) {
			try {
				tasks.poll().get();
			} catch (InterruptedException | ExecutionException e) {
				log.log(Level.SEVERE,"Error completing update of external calendar rotaVisitId="
								+ current.getId(), e);
			}
		}
		all.forEach((k, v) -> {
			idMap.put(k, v.orElse(null));
		});
		// The pending mark is set only for writers other than curasync and only when inform is
		// enabled for this rota visit.
		if (mayChangeExternalRotaCommand(current) && informRotaCommandUtil.inform(current)) {
			informRotaCommandUtil.setPending(idMap);
		}
		return idMap;
	}

	/**
	 * handleInformSync is the counterpart: it acts only on the curasync versions this method
	 * excludes.
	 */
	private boolean mayChangeExternalRotaCommand(
			AbstractResource current) {
		// changes already made by curasync are left alone
		return syncInformRota.getValue() && !current.getVersion().isUser(Version.Users.curasync);
	}

	/**
	 * Runs only when inform sync is on, the version was written by curasync and the command is
	 * initiated. If inform is turned off for the visit, the inform calendar is cleaned instead of
	 * updated.
	 */
	@Override
	public Map<String, String> handleInformSync(RotaVisit prev, RotaVisit current)
			throws IOException {
		Map<String, String> idMap = new TreeMap<>();
		if (syncInformRota.getValue() && current.getVersion().isUser(Version.Users.curasync)
				&& informRotaCommandUtil.isInitiated(current)) {
			try {
				if (!informRotaCommandUtil.inform(current)) {
					idMap.putAll(cleanInformCalendar(current));
				} else {
					List<RotaVisit> rotachildren = RotaVisitFamilyUtil.isParent(current) ? rotaFamilyUtil
							.getChildren(current) : Collections.emptyList();
					List<RepeatedServiceVisit> repeatedChildren = RepeatedVisitUtil
							.getRepeatedVisits(rotachildren);
					idMap.putAll(myUpdateInformCalendar(prev, current,
							repeatedChildren));
				}
				informRotaCommandUtil.setDone(idMap);
			} catch(Exception e) {
				log.log(Level.SEVERE, "Could not update external inform calendar, rotavisitId="+current.getId(),e);
				idMap.put("curaError", ExternalResource.getErrorMessage(e));
				informRotaCommandUtil.setError(idMap);
			}
		}
		return idMap;
	}

	/**
	 * Loads the rota visit's service visits inside the inform window, keyed by id, and the dates
	 * whose day route is locked to the calendar. It then lets addMinutesByServiceAgreement fill
	 * the three per-date maps.
	 */
	private Map<String, String> myUpdateInformCalendar(RotaVisit prev,
			RotaVisit current, List<RepeatedServiceVisit> repeatedChildren)
			throws IOException {
		LocalDate firstDate = syncUtil.getFirstInformDate();
		LocalDate lastDate = syncUtil.getLastInformDate();
		Map<String, ServiceVisit> exsistingVisits = routeCalendar
				.getResourcesBySource(RotaVisit.class, current.getId(),
						firstDate, lastDate, TentativeFilter.exclude)
				.stream()
				.collect(
						Collectors.toMap(AbstractResource::getId,
								Function.identity()));
		Set<LocalDate> lockedToCalendar = dayRouteService.getLockedToCalendarDates(current.getRoute(), firstDate, lastDate);
		Map<LocalDate, WhenDate> whenByDate = new HashMap<>();
		Map<LocalDate, Map<String, Integer>> minutesByDate = new HashMap<>();
		Map<LocalDate, ResourceGroup> responsibleOrganization = new HashMap<>();
		this.getRotaInformDates(current).stream().forEach(
				date -> this.addMinutesByServiceAgreement(whenByDate,
						minutesByDate,
						exsistingVisits.get(ServiceVisit.getComposedId(
								current.getId(), date)), date,
						repeatedChildren, lockedToCalendar, responsibleOrganization));
		// When no date contributed any minutes, the inform entry is cleaned rather than written
		// empty.
		if (whenByDate.isEmpty()) {
			return this.cleanInformCalendar(current);
		}
		// Collects distinct agreement ids across all dates. For example, date 1 {A:30, B:15} and
		// date 2 {A:45} resolve to agreements [A, B].
		List<ServiceAgreement> serviceAgreements = minutesByDate.values()
				.stream().map(Map::keySet).flatMap(Collection::stream)
				.distinct().map(serviceAgreementService::getResource)
				.collect(Collectors.toList());
		return this.updateInformCalendar(current, serviceAgreements,
				whenByDate, minutesByDate, responsibleOrganization);
	}

	/**
	 * Runs inside a pool task. On IOException the date's existing date-specific properties are
	 * kept and an error entry is added, so for date D the result is D's old properties plus the
	 * error key.
	 */
	private void updateCalendar(RotaVisit prev, RotaVisit current,
			LocalDate date, List<RepeatedServiceVisit> repeatedChildren,
			Map<String, Optional<String>> idMap) {
		Map<String, String> dateMap = new TreeMap<>();
		try {
			dateMap = this.updateCalendarVisit(prev, current, date,
					repeatedChildren);
		} catch (IOException e) {
			String visitId = ServiceVisit.getComposedId(current.getId(), date);
			log.log(Level.SEVERE,"Could not update external calendar. visitId=" + visitId, e);
			dateMap.putAll(RepeatedServiceVisit.getDateSpecificProperties(current, date));
			dateMap.put(this.getExternalErrorSubId(),
					ExternalResource.getErrorMessage(e));
		}
		if (!dateMap.isEmpty()) {
			idMap.put(RepeatedServiceVisit.getDateSpecificPropertiesId(date),
					Optional.ofNullable(ResourceUtil.encodeProperties(dateMap)));
		} else {
			idMap.put(RepeatedServiceVisit.getDateSpecificPropertiesId(date), Optional.ofNullable(null));
		}
	}

	/**
	 * There are four cases. A missing visit is cleaned through a deleted visit built from the rota
	 * visit, and a deleted visit is cleaned as it is. A rota-owned visit is cleaned if its day
	 * route is locked to the calendar and updated otherwise. A visit owned by anything else is
	 * only marked IN_CALENDAR.
	 */
	private Map<String, String> updateCalendarVisit(RotaVisit prev,
			RotaVisit current, LocalDate date,
			List<RepeatedServiceVisit> repeatedChildren) throws IOException {
		String visitId = ServiceVisit.getComposedId(current.getId(), date);
		ServiceVisit exsistingVisit = routeCalendar.getResource(visitId,
				TentativeFilter.exclude);
		LocalDate twoDaysAgo = LocalDate.now().minusDays(2);
		Map<String, String> dateMap = new TreeMap<>();
		if (exsistingVisit == null) {
			ServiceVisit deleted = RepeatedServiceVisit.getDeletedServiceVisit(
					current, date);
			dateMap = this.cleanCalendar(deleted);
		} else if (exsistingVisit.isDeleted()) {
			dateMap = this.cleanCalendar(exsistingVisit);
		} else if (exsistingVisit.getCurrentOwner() == ServiceVisit.Origin.Rota) {
			DayRouteHeader drh = dayRouteService.getDayRouteHeader(
					current.getRoute(), date);
			if (drh != null && drh.isLockToCalendar()) {
				ServiceVisit deleted = RepeatedServiceVisit
						.getDeletedServiceVisit(current, date);
				dateMap = this.cleanCalendar(deleted);
			} else {
				List<ServiceVisit> children = RepeatedVisitUtil
						.getNonDeletedChildVisits(current.getId(),
								repeatedChildren, date, serviceAgreementService,
								routeCalendar, routeService, rotaFamilyUtil);
				dateMap = this.updateCalendar(prev, current, date, children);
			}
		} else if (date.isAfter(twoDaysAgo)) {
			dateMap.put("curaId", IN_CALENDAR);
			dateMap.put("curaVersion", "0");
		}
		return dateMap;
	}

	/**
	 * Adds one date's totals to the three output maps. Visits that are missing, deleted, cancelled
	 * or that pass hasExternal contribute nothing.
	 */
	private void addMinutesByServiceAgreement(
			Map<LocalDate, WhenDate> whenByDate,
			Map<LocalDate, Map<String, Integer>> minutesByDate,
			ServiceVisit serviceVisit,
			LocalDate localDate,
			List<RepeatedServiceVisit> repeatedChildren, 
			Set<LocalDate> lockedToCalendar,
			Map<LocalDate, ResourceGroup> responsibleOrganization) {
		LocalDate twoDaysAhead = LocalDate.now().plusDays(2);
		if (serviceVisit == null || serviceVisit.isDeleted()
				|| hasExternal(serviceVisit)
				|| VisitLifeCycleState.isCancelled(serviceVisit)) {
			return;
		}
		// Rota-owned visits are skipped on dates locked to the calendar. Other visits are skipped
		// before twoDaysAhead: with today as the 10th, the 11th is skipped and the 12th counts.
		if (serviceVisit.getCurrentOwner() == ServiceVisit.Origin.Rota) {
			if (lockedToCalendar.contains(localDate)) {
				return;
			}
		} else if (localDate.isBefore(twoDaysAhead)) {
			return;
		}
		Map<String, Integer> dateMap = new TreeMap<>();
		if (ServiceVisitFamilyUtil.isParent(serviceVisit)) {
			List<ServiceVisit> children = RepeatedVisitUtil
					.getNonDeletedChildVisits(serviceVisit.getOriginId(),
							repeatedChildren, localDate,
							serviceAgreementService, routeCalendar,
							routeService, rotaFamilyUtil);
			// Sums child durations per agreement and merges duplicate keys with Integer::sum,
			// skipping zero-length and cancelled children. Children A 20, A 10 and B 15 give
			// {A:30, B:15}, for a total of 45.
			dateMap = children
					.stream()
					.filter(v -> v.when().getDuration() > 0)
					.filter(v -> !VisitLifeCycleState.isCancelled(v))
					.collect(
							Collectors.toMap(
									ServiceVisit::getServiceAgreementId,
									v -> v.when().getDuration(), Integer::sum));
		} else {
			dateMap.put(serviceVisit.getServiceAgreementId(), serviceVisit
					.when().getDuration());
		}
		int duration = dateMap.values().stream().reduce(Integer::sum)
				.orElse(0);
		// A total of zero adds nothing, including a single visit of zero duration. The WhenDate
		// uses the parent's date and start time with the summed duration.
		if (duration > 0) {
			whenByDate.put(localDate, new WhenDate(serviceVisit.when()
					.getLocalDate(), serviceVisit.when().getFrom(), duration));
			minutesByDate.put(localDate, dateMap);
			ResourceGroup rg = getStationaryOrganisation(serviceVisit.getRouteId());
			// Only stationary routes yield a responsible organisation, so dates on other routes
			// have no entry.
			if (rg != null) {
				responsibleOrganization.put(localDate, rg);
			}
		}
	}

	/**
	 * Employees come from the day-route header of the rota visit's route on this date, for both
	 * the previous and the current version.
	 */
	private Map<String, String> updateCalendar(RotaVisit prev,
			RotaVisit current, LocalDate date, List<ServiceVisit> children)
			throws IOException {
		List<String> prevAssignedEmployeeIds = this.getAssignedIds(prev, date);
		List<String> currentAssignedEmployeeIds = this.getAssignedIds(current,
				date);
		Route r = routeService.getResource(current.getRoute());
		ServiceVisit v = RepeatedVisitUtil.getServiceVisitAsMovedFromRota(
					current, date, serviceAgreementService, routeService,
					routeCalendar, rotaFamilyUtil);
		return myUpdateCalendar(prevAssignedEmployeeIds,
				currentAssignedEmployeeIds, v, children, r);
	}

	@Override
	public Map<String, String> updateCalendar(ServiceVisit prev,
			ServiceVisit current) throws IOException {
		Map<String, String> map;
		// Visits rejected by acceptUpdate return an empty map without calling the subclass.
		if (this.acceptUpdate(prev, current)) {
			map = forceUpdateCalendar(prev, current);
			// The follow-up runs only for visits that originate from the rota, do not pass
			// hasExternal, and whose new map carries an external reference.
			if (current.getOrigin() == ServiceVisit.Origin.Rota && !hasExternal(current) && ExternalResource.hasExternalReference(map)) {
				if(current.getCurrentOwner() == ServiceVisit.Origin.Calendar && setInCalendarOnRotaVisit.getValue()) {
					setInCalendarOnRotaVisit(current);
				}
				if (mayChangeExternalRotaCommand(current)) {
					RotaVisit rv = rota.getResource(current.getOriginId());
					if (rv != null && informRotaCommandUtil.inform(rv)) {
						// A rota-owned visit marks the returned map pending itself. A
						// calendar-owned visit instead requests a separate pending command on the
						// rota visit, unless one is already pending.
						if (current.getCurrentOwner() == ServiceVisit.Origin.Rota) {
							informRotaCommandUtil.setPending(map);
						} else if (!informRotaCommandUtil.isPending(rv)) {
							pendingInformExternalCalendar(rv.getId(),
									rv.getVersion());
						}
					}
				}
			}
		} else {
			map = new TreeMap<>();
		}
		return map;
	}

	/**
	 * Writes the IN_CALENDAR marker onto the rota visit's properties for the visit's rota date.
	 * Dates not after two days ago, missing rota visits, and dates already marked are skipped.
	 */
	private void setInCalendarOnRotaVisit(ServiceVisit current) {
		LocalDate rotaDate = ServiceVisit.getRotaDate(current.getId());
		LocalDate twoDaysAgo = LocalDate.now().minusDays(2);
		if (rotaDate == null || !rotaDate.isAfter(twoDaysAgo)) {
			return;
		}
		RotaVisit rv = rota.getResource(current.getOriginId());
		if (rv == null) {
			return;
		}
		String externalId = RepeatedServiceVisit.getDateSpecificProperties(rv, rotaDate).get("curaId");
		if (!IN_CALENDAR.equals(externalId)) {
			try {
				Map<String, String> dateMap = new TreeMap<>();
				dateMap.put("curaId", IN_CALENDAR);
				dateMap.put("curaVersion", "0");
				Map<String, String> propertyUpdate = new TreeMap<>();
				propertyUpdate.put(RepeatedServiceVisit.getDateSpecificPropertiesId(rotaDate), ResourceUtil.encodeProperties(dateMap));
				// The write is made as the sync user, and setPropagateException lets a
				// VersionException reach the catch below, where it is only logged as a warning.
				VersionModifier versionModifier = rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.sync);
				versionModifier.setPropagateException(true);
				rota.addResourceProperties(rv.getId(),
						propertyUpdate, versionModifier);
			} catch (VersionException ex) {
				log.log(Level.WARNING,
						"Could not set IN_CALENDAR on rota visit, visitId="
								+ current.getId(), ex);
			}
		}
	}

	/**
	 * Returns an empty list for visits that are not parents.
	 */
	public List<ServiceVisit> getChildren(ServiceVisit current) {
		return ServiceVisitFamilyUtil.isParent(current) ? serviceVisitFamilyUtil
				.getChildren(current, true) : Collections.emptyList();
	}

	/**
	 * Skips the acceptUpdate filter. Employees are taken for the visit's own date.
	 */
	public Map<String, String> forceUpdateCalendar(ServiceVisit prev,
			ServiceVisit current) throws IOException {
		List<ServiceVisit> children = getChildren(current);
		List<String> prevAssignedEmployeeIds = this.getAssignedIds(prev);
		List<String> currentAssignedEmployeeIds = this
				.getAssignedIds(current);
		Route r = routeService.getResource(current.getRouteId());
		return myUpdateCalendar(prevAssignedEmployeeIds,
				currentAssignedEmployeeIds, current, children, r);
	}

	private ResourceGroup getResponsibleOrganisation(Route r) {
		return RouteUtil.getSharedResponsibleOrganisation(r,
				resourceGroupService);
	}

	/**
	 * Returns null for routes that are not stationary.
	 */
	private ResourceGroup getStationaryOrganisation(String routeId) {
		Route r = routeService.getResource(routeId);
		if (RouteUtil.isStationary(r)) {
			return getResponsibleOrganisation(r);
		}
		return null;
	}

	/**
	 * A null visit yields no employees. A master visit adds the distinct employees of its slaves'
	 * routes, but duplicates against the master are kept: master E1 with slaves E1 and E2 gives
	 * [E1, E1, E2].
	 */
	private List<String> getAssignedIds(RotaVisit v, LocalDate date) {
		if (v == null) {
			return List.of();
		}
		List<String> employeeIds = getAssignedIds(v.getRoute(), date);
		if (SlaveVisitRule.isMasterVisit(v)) {
			employeeIds = new LinkedList<>(employeeIds);
			employeeIds.addAll(SlaveVisitRule.getSlaves(v).stream().map(ref -> (RotaVisit) rota.getResource(ref.getReferenceId()))
				.map(child -> getAssignedIds(child.getRoute(), date))
				.flatMap(Collection::stream)
				.distinct().toList());
		}
		return employeeIds;
	}

	/**
	 * Same rule as the rota variant, using the visit's own date for the master and for every
	 * slave.
	 */
	private List<String> getAssignedIds(ServiceVisit v) {
		if (v == null) {
			return List.of();
		}
		List<String> employeeIds = getAssignedIds(v.getRouteId(), v.when().getLocalDate());
		if (SlaveVisitRule.isMasterVisit(v)) {
			employeeIds = new LinkedList<>(employeeIds);
			employeeIds.addAll(SlaveVisitRule.getSlaves(v).stream().map(ref -> (ServiceVisit) routeCalendar.getResource(ref.getReferenceId()))
					.map(child -> getAssignedIds(child.getRouteId(), v.when().getLocalDate()))
					.flatMap(Collection::stream)
					.distinct().toList());
		}
		return employeeIds;
	}

	/**
	 * Returns at most one id: the header's assigned employee. The list is empty when there is no
	 * header or no assignee.
	 */
	private List<String> getAssignedIds(String routeId, LocalDate date) {
		List<String> ids = new LinkedList<>();
		DayRouteHeader drh = dayRouteService.getDayRouteHeader(routeId, date);
		String id = drh != null ? drh.getAssignedEmployeeId() : null;
		if (id != null) {
			ids.add(id);
		}
		return ids;
	}

	/**
	 * Resolves employee ids through employeeService before handing off to the subclass.
	 */
	private Map<String, String> myUpdateCalendar(
			List<String> prevAssignedEmployeeIds,
			List<String> currentAssignedEmployeeIds, ServiceVisit current,
			List<ServiceVisit> children, Route route) throws IOException {
		List<Employee> prevAssignedEmployees = ResourceUtil.mapToResource(
				employeeService, prevAssignedEmployeeIds);
		List<Employee> currentAssignedEmployees = ResourceUtil.mapToResource(
				employeeService, currentAssignedEmployeeIds);
		return updateCalendar(prevAssignedEmployees, currentAssignedEmployees,
				current, children, route);
	}
}
