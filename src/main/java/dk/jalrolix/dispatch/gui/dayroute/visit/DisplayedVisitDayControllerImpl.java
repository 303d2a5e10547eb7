/*
 * Keeps the service visits of one source on one day and turns them into the ordered lists a
 * day-route view draws, while a visit is being dragged. The source is a route, person, employee or
 * customer, chosen by sourceType. Visits are loaded by the supplied action on single-thread
 * scheduled executors after a 200 ms delay, and each new load cancels the loads still pending.
 * Refresh events from the calendar, rota, agreement, customer, day-route, route and person
 * services either patch single visits or trigger a reload. The visit maps are guarded by the lock
 * on visits, and every change ends in updateDisplayedVisits, which rebuilds the displayed lists,
 * the transport route and the map boundary, then notifies the repaint listeners. The constructor
 * registers the handlers, and deactivate must be the last call because it removes them and nulls
 * the executor map.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

import dk.jalrolix.dispatch.admin.Person;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dutyroster.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.Filter;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionController;
import dk.jalrolix.dispatch.gui.dayroute.panel.PositionBoundary;
import dk.jalrolix.dispatch.gui.utils.FilterListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.track.position.WGS84Position;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * R is the resource type of the source whose visits are shown, and V is the displayed visit type
 * built by the createMovedVisit function given to the constructor.
 */
public class DisplayedVisitDayControllerImpl<R extends AbstractResource, V extends MovedVisit> implements DisplayedVisitDayController<R, V> {
	private WorkMode workMode;
	protected ServiceManager serviceManager;
	/**
	 * Starts as an already completed future, so the first setCurrentDate can cancel it without a
	 * null check.
	 */
	private Future<Void> setDateFuture = CompletableFuture.completedFuture(null);
	/**
	 * Pending tasks from the last refreshDayRoute, guarded by their own monitor; the next refresh
	 * cancels and replaces all of them.
	 */
	private final List<Future<?>> futures = new LinkedList<>();
	/**
	 * Holds the message of the last failed load and is cleared at the start of each refresh;
	 * getErrorMessage returns it.
	 */
	private String statusMessage;
	private final Class<R> sourceType ;
	private final String sourceId;
	protected LocalDate currentDay;
	private DayRouteHeader dayRouteHeader;
	protected final DisplayedVisitUtil<V> displayedVisitUtil;
	protected VisitActionController listener;
	protected final VisitDisplayMode visitDisplayMode;
	protected ServiceVisit markedVisit;
	protected MovedVisit movingVisit;
	protected ServiceVisit hoveredVisit;
	protected MovedVisit insertedVisit;
	/**
	 * The displayed form of insertedVisit as placed by addInsertedVisit; it is null whenever no
	 * visit is inserted.
	 */
	private V insertedVisitsDisplayed;
	private DisplayedVisitDayController.SelectionMode selectionMode = DisplayedVisitDayController.SelectionMode.Selected;

	/**
	 * orderedVisits (sorted by start), visits (non-deleted, by id), allVisits (including deleted)
	 * and removedCalendarVisits are read and written only under the lock on visits.
	 */
	protected final List<ServiceVisit> orderedVisits = new LinkedList<>();
	protected final Map<String, ServiceVisit> visits = new TreeMap<>();
	protected final Map<String, ServiceVisit> allVisits = new TreeMap<>();
	/**
	 * Ids of visits deleted on the calendar side; rota updates for these ids are dropped so a
	 * calendar deletion is not brought back from the rota.
	 */
	protected final Set<String> removedCalendarVisits = new HashSet<>();
	/**
	 * Both displayed lists are replaced as a whole by updateDisplayedVisits and are never modified
	 * in place; the first holds top-level visits only, the second also holds children after their
	 * parents.
	 */
	protected List<V> displayedVisits = List.of();
	protected List<V> displayedVisitsWithChildren = List.of();
	protected final DisplayedVisitTransportRouteUtil transportRouteUtil;
	/**
	 * Starts true, so the constructor's setOffline(true) changes nothing and no load happens until
	 * setOffline(false) is called.
	 */
	public boolean offline = true;
	/**
	 * Set to false when a refresh starts and back to true only after a load that was not
	 * interrupted.
	 */
	public boolean isLoaded = true;
	protected final ServiceVisitFamilyUtil serviceVisitfamilyUtil;
	protected final RotaVisitFamilyUtil rotaVisitfamilyUtil;
	private final ServiceVisitTimeRelationUtil timeRelationUtil;
	private List<Runnable> repaintListeners = new LinkedList<>();
	/**
	 * Loader that returns the visits for a source id and a day; its result replaces the whole
	 * visit set.
	 */
	private BiFunction<String, LocalDate, List<ServiceVisit>> action;
	/**
	 * Extra tasks run with the same delay alongside every load and cancelled together with it.
	 */
	private List<BiConsumer<String, LocalDate>> additionalActions = new LinkedList<>();
	private EventHandler<VersionRefreshResourceEvent<ServiceVisit>> serviceVisitHandler = (source, e) -> handleIncommingServiceVisit(e.getUpdated());
	private EventHandler<VersionRefreshResourceEvent<RotaVisit>> rotaVisitHandler = (source, e) -> handleIncommingRotaVisit(e.getUpdated());
	private EventHandler<VersionRefreshResourceEvent<ServiceAgreement>> serviceAgreementHandler = (source, e) -> handleIncommingServiceAgreement(e.getUpdated());
	/**
	 * One executor per key: this for date changes, the loader for visit loads, and each additional
	 * action for itself, so work under one key runs one task at a time.
	 */
	private Map<Object, ScheduledExecutorService> executors = new HashMap<>();
	private FeatureConfigurationMonitor allowUpdateOfCompletedVisitsMonitor;
	private FilterListener assitenatFilerHandler = f -> handleAssistantFiler(f);
	/**
	 * Reloads when any non-deleted visit carries an older version of the updated service
	 * agreement.
	 */
	private EventHandler<VersionRefreshResourceEvent<ServiceAgreement>> serviceAgreementUpdateHandler = (source, e) -> ifAnyVisit(v -> v.getServiceAgreement() != null && v.getServiceAgreement().isSameResourceAndNewer(e.getUpdated()), this::refreshDayRoute);
	private EventHandler<VersionRefreshResourceEvent<Customer>> customerUpdateHandler = (source, e) -> ifAnyVisit(v -> v.getCustomer().isSameResourceAndNewer(e.getUpdated()), this::refreshDayRoute);
	/**
	 * Registered only when the source type is Person; reloads when the updated resource is this
	 * source.
	 */
	private EventHandler<VersionRefreshResourceEvent<R>> personUpdateHandler = (source, e) -> {
		R c = e.getUpdated();
		if (c.getId().equals(getSourceId())) {
			refreshDayRoute();
		}
	};
	
	/**
	 * Accepts only the header of this route on the current day; it always stores the new header
	 * but reloads only when lockToCalendar turns from false to true.
	 */
	private EventHandler<VersionRefreshResourceEvent<DayRouteHeader>> dayrouteUpdateHandler = (source, e) -> {
		DayRouteHeader r = e.getValue().getResource();
		if (dayRouteHeader != null && Objects.equals(getSourceId(), r.getRouteId()) && getCurrentDay().equals(r.getDate())) {
			boolean locked = !dayRouteHeader.isLockToCalendar() && r.isLockToCalendar();
			setDayRouteHeader(r);
			if (locked) {
				refreshDayRoute();
			}
		}
	};
	
	/**
	 * Re-applies the current header so the transport route is rebuilt from the route service after
	 * the route has changed.
	 */
	private EventHandler<VersionRefreshResourceEvent<Route>> routeUpdateHandler = (source, e) -> {
		Route r = e.getUpdated();
		if (dayRouteHeader != null && Objects.equals(getSourceId(), r.getId())) {
			setDayRouteHeader(dayRouteHeader);
			}
		};
	
	/**
	 * Recomputed from the transport route locations on every updateDisplayedVisits.
	 */
	private PositionBoundary boundary = null;
	
	/**
	 * sourceId can be null, and then no loads or incoming updates are handled. createMovedVisit
	 * wraps each MovedVisit into the view's type V.
	 */
	public DisplayedVisitDayControllerImpl(String sourceId, ServiceManager serviceManager, VisitDisplayMode visitDisplayMode,
			WorkMode workMode, Class<R> sourceType,
			Function<MovedVisit, V> createMovedVisit,
			BiFunction<String, LocalDate, List<ServiceVisit>> action
			) {
		this.sourceId = sourceId;
		this.serviceManager = serviceManager;
		this.visitDisplayMode = visitDisplayMode;
		this.workMode = workMode;
		this.sourceType = sourceType;
		setOffline(true);
		this.action = action;
		// The family util looks up parents and children only among this controller's cached
		// non-deleted visits, so family data reflects the loaded day.
		serviceVisitfamilyUtil = ServiceVisitFamilyUtil.byCachedVisits(id -> getVisit(id, false), () -> getVisits());
		rotaVisitfamilyUtil = new RotaVisitFamilyUtil(serviceManager.getRota());
		timeRelationUtil = new ServiceVisitTimeRelationUtil();
		transportRouteUtil = new DisplayedVisitTransportRouteUtil(serviceManager.getGeoDistanceService(), serviceManager.getPropertyService());
		displayedVisitUtil = new DisplayedVisitUtil<V>(transportRouteUtil, createMovedVisit);
		serviceManager.getRouteCalendar().resourceUpdated().addRefreshHandler(serviceVisitHandler);
		serviceManager.getRota().resourceUpdated().addRefreshHandler(rotaVisitHandler);
		serviceManager.getServiceAgreementService().resourceUpdated().addRefreshHandler(serviceAgreementHandler);
		serviceManager.getServiceAgreementService().resourceUpdated().addRefreshHandler(serviceAgreementUpdateHandler);
		serviceManager.getCustomerService().resourceUpdated().addRefreshHandler(customerUpdateHandler);
		// Day-route and route updates matter only when the source is a route; deactivate removes
		// the same handlers under the same checks.
		if (getSourceType().equals(Route.class)) {
			serviceManager.getDayRouteService().resourceUpdated().addRefreshHandler(dayrouteUpdateHandler);
			serviceManager.getRouteService().resourceUpdated().addRefreshHandler(routeUpdateHandler);
		}
		if (getSourceType().equals(Person.class)) {
			serviceManager.getResourceService(getSourceType()).resourceUpdated().addRefreshHandler(personUpdateHandler);
		}
		serviceManager.addFilterListener(assitenatFilerHandler);
		
		// Cached monitor for the feature that lets completed visits be changed; mayChange reads it
		// on every call.
		allowUpdateOfCompletedVisitsMonitor = VisitLifeCycleState.getAllowUpdateOfCompletedVisitsMonitor(serviceManager.getPropertyService());
	}
	
	/**
	 * Reacts only for route sources and the showAssistent filter. It reads dayRouteHeader, so a
	 * header must already have been loaded by setCurrentDate. The default result is Selected.
	 */
	private void handleAssistantFiler(Filter f) {
        if (sourceType == Route.class && f.is("showAssistent")) {
        	DisplayedVisitDayController.SelectionMode mode = DisplayedVisitDayController.SelectionMode.Selected;
    		if (f.isEnabled() && !f.isActionNeeded()) {
        		WorktimeAgreedUtil workTime = new WorktimeAgreedUtil(serviceManager.getEmployeeService(), serviceManager.getDutyRosterService());
        		Route route = serviceManager.getRouteService().getResource(dayRouteHeader.getRouteId());
        		// Goes on only for a non-stash route whose assigned employee is missing or has no
        		// agreed worktime that day; for an employee with agreed worktime, the chain yields
        		// false and the mode stays Selected.
        		if (!route.isStash() && Optional.ofNullable(dayRouteHeader.getAssignedEmployee()).map(e -> workTime.getAgreedWorktime(e, dayRouteHeader.getDate())).map(whens -> whens.isEmpty()).orElse(true)) {
	        		// PartlySelected when at least one ordered visit should still be planned,
	        		// otherwise UnSelected.
	        		if (getOrderedVisits().stream().anyMatch(v -> PlanningUtil.shouldPlanVisit(serviceManager.getPlanningOperation(), v, serviceVisitfamilyUtil, id -> false) ) ) {
	        			mode = DisplayedVisitDayController.SelectionMode.PartlySelected;
	    			} else {
	    				mode = DisplayedVisitDayController.SelectionMode.UnSelected;
	    			}
	    		}
        	}
        	setSelectionMode(mode);
        }
	}

	/**
	 * The feature flag overrides the delivered-state check, so with it on, completed visits may
	 * also be changed.
	 */
	@Override
	public boolean mayChange(ServiceVisit v) {
		return allowUpdateOfCompletedVisitsMonitor.isEnabled() || DeliveredState.mayChange(v);
	}
	
	/**
	 * For employee sources, a visit has no employee id of its own; the employee assigned to the
	 * day-route header of the visit's route on the current day is compared instead.
	 */
	protected boolean correctSource(ResourceBySource v) {
		String sourceId;
		if (sourceType == Employee.class) {
			sourceId = serviceManager.getDayRouteService().getDayRouteHeader(v.getSourceId(Route.class), getCurrentDay()).getAssignedEmployeeId();
		} else {
			sourceId = v.getSourceId(sourceType);
		}
		return Objects.equals(sourceId, getSourceId());
	}

	@Override
	public Class<R> getSourceType() {
		return sourceType;
	}
	
	/**
	 * Mirrors every registration made in the constructor, then shuts down all executors and drops
	 * the map, so no refresh or date change may follow.
	 */
	@Override
	public void deactivate() {
		serviceManager.getRouteCalendar().resourceUpdated().removeRefreshHandler(serviceVisitHandler);
		serviceManager.getRota().resourceUpdated().removeRefreshHandler(rotaVisitHandler);
		serviceManager.getServiceAgreementService().resourceUpdated().removeRefreshHandler(serviceAgreementUpdateHandler);
		serviceManager.getServiceAgreementService().resourceUpdated().removeRefreshHandler(serviceAgreementHandler);
		serviceManager.getCustomerService().resourceUpdated().removeRefreshHandler(customerUpdateHandler);
		if (getSourceType().equals(Route.class)) {
			serviceManager.getDayRouteService().resourceUpdated().removeRefreshHandler(dayrouteUpdateHandler);
			serviceManager.getRouteService().resourceUpdated().removeRefreshHandler(routeUpdateHandler);
		}
		if (getSourceType().equals(Person.class)) {
			serviceManager.getResourceService(getSourceType()).resourceUpdated().removeRefreshHandler(personUpdateHandler);
		}
		serviceManager.removeFilterListener(assitenatFilerHandler);

		repaintListeners.clear();
		executors.values().forEach(e -> e.shutdown());
		executors = null;
	}

	/**
	 * Rota-owned visits are dropped while a calendar-locked day route is shown outside rota mode.
	 * Otherwise a visit is handled if it is already known, even as deleted, or if it belongs to
	 * this source.
	 */
	protected void handleIncommingVisit(ServiceVisit v) {
		// if this is a visit from Rota and dayroute is locked, just ignore Rota updates
		if (v.getCurrentOwner() == ServiceVisit.Origin.Rota && !isWorkModeRota() && Optional.ofNullable(dayRouteHeader).map(DayRouteHeader::isLockToCalendar).orElse(false)) {
			return;
		}
		if (sourceId != null ) {
			// The lookup includes deleted visits, so updates to a visit that was deleted here
			// still reach visitChanged and its ignore rules.
			ServiceVisit old = getVisit(v.getId(), true);
			if (old != null || correctSource(v)) {
				visitChanged(old, v);
			}
		}
	}

	protected void notifyRepaintListeners() {
		repaintListeners.forEach(Runnable::run);
	}

	@Override
	public boolean isLoaded() {
		return isLoaded;
	}
	
	/**
	 * In rota mode only rota visits are shown, so updates from the calendar service are not
	 * handled here.
	 */
	protected void handleIncommingServiceVisit(ServiceVisit updated) {
		if (!isWorkModeRota()) {
			handleIncommingVisit(updated);
		}
	}

	/**
	 * Turns a rota update into the concrete visit for the current day, using the composed id of
	 * rota id and date; nothing happens before a day is set.
	 */
	protected void handleIncommingRotaVisit(RotaVisit updated) {
		if (currentDay != null) {
			String visitId = ServiceVisit.getComposedId(updated.getId(), currentDay);
			if (isVisitDeletedInCalender(visitId)) {
				// visit is already deleted in calendar.. ignore updates from rota
				return;
			}
			RepeatedServiceVisit rv = RepeatedServiceVisit.createRepeatedVisit(updated);
			ServiceVisit ny;
			// In rota mode no calendar is passed, so the visit is built from the rota alone;
			// otherwise the calendar and day-route service are also consulted.
			if (isWorkModeRota()) {
				ny = rv.getServiceVisit(currentDay, serviceManager.getServiceAgreementService(), serviceManager.getRouteService(), null, rotaVisitfamilyUtil);
			} else {
				ny = rv.getServiceVisit(currentDay, serviceManager.getServiceAgreementService(), serviceManager.getRouteService(), serviceManager.getRouteCalendar(), rotaVisitfamilyUtil, serviceManager.getDayRouteService());
			}

			handleIncommingVisit(ny);		
		}
	}
	
	/**
	 * Collects the updated agreement id plus the ids of its children when it is a parent, then
	 * reloads once if any shown visit under those agreements has a different inactivePeriods
	 * property than the update.
	 */
	protected void handleIncommingServiceAgreement(ServiceAgreement updated) {
		String saId = updated.getId();
		Set<String> saIds = new HashSet<>();
		saIds.add(saId);
		
		if (ServiceAgreementFamilyUtil.isParent(updated)) {
			new ServiceAgreementFamilyUtil(serviceManager.getServiceAgreementService()).getChildren(updated).forEach(sa -> saIds.add(sa.getId()));
		}
		
		for (ServiceVisit v : getVisits()) {
			if (!v.isDeleted() && v.getServiceAgreement() != null && saIds.contains(v.getServiceAgreementId())) {
				boolean inactivePeriodChanged = !Objects.equals(v.getServiceAgreement().getProperty("inactivePeriods"), updated.getProperty("inactivePeriods"));
				if (inactivePeriodChanged) {
					refreshDayRoute();
					// Returns after the first reload, because the reload replaces all visits
					// anyway.
					return;
				}
			}
		}
	}
	
	/**
	 * Deleted visits are skipped, so changes that touch only deleted visits cause no action.
	 */
	protected void ifAnyVisit(Predicate<ServiceVisit> check, Runnable action) {
		if ( getVisits().stream().filter(v -> !v.isDeleted()).anyMatch(check::test)) {
			action.run();
		}
	}
	
	/**
	 * Headers for another day are dropped, for example one that arrives late for the previous
	 * date; currentDay must be set before this is called.
	 */
	private void setDayRouteHeader(DayRouteHeader drh) {
		if (currentDay.equals(drh.getDate())) {
			this.dayRouteHeader = drh;
			transportRouteUtil.setDayRouteHeader(drh, serviceManager.getCustomerService(), serviceManager.getEmployeeService(), serviceManager.getRouteService(), serviceManager.getLocationService());
			notifyRepaintListeners();
		}
	}

	@Override
	public DayRouteHeader getDayRouteHeader() {
		return dayRouteHeader;
	}
	
	@Override
	public LocalDate getCurrentDay() {
		return currentDay;
	}

	/**
	 * Only a real change has an effect, and only going online starts a reload.
	 */
	@Override
	public void setOffline(boolean isOffline) {
		if (offline != isOffline) {
			this.offline = isOffline;
			if (!offline) {
				refreshDayRoute();
			}
		}
	}
	
	/**
	 * computeIfAbsent creates each executor lazily, the first time its key is used.
	 */
	private ScheduledExecutorService getExecutorService(Object key) {
		return executors.computeIfAbsent(key, x -> TenantExecutors.newSingleThreadScheduledExecutor(serviceManager.getPropertyService().getTenantId(), "visitRefreshHandler"));
	}
	
	/**
	 * Clears the old day's visits at once so they are not drawn under the new date, and cancels a
	 * pending header fetch. For route sources, the background task fetches the header and gives up
	 * if it was interrupted or the day changed meanwhile. For example, switching Monday then
	 * Tuesday quickly cancels the Monday task, and a Monday header that was already fetched is
	 * dropped because currentDay is Tuesday.
	 */
	@Override
	public synchronized void setCurrentDate(LocalDate d) {
		if (!Objects.equals(currentDay, d)) {
			currentDay = d;
			clearVisits();
			setDateFuture.cancel(true);
			setDateFuture = getExecutorService(this).submit(() -> {
				if (sourceType == Route.class) {
					DayRouteHeader drh = serviceManager.getDayRouteService().getDayRouteHeader(sourceId, d);
					if (Thread.currentThread().isInterrupted() || !currentDay.equals(drh.getDate()) ) {
						return null;
					}
					setDayRouteHeader(drh);
				}
				refreshDayRoute();
				return null;
			});
		}
	}

	/**
	 * Requires a source id, a day and online mode. Each call cancels every pending task and
	 * schedules new ones 200 ms later, so a burst of calls within 200 ms results in one load,
	 * because each call cancels the previous still-waiting task.
	 */
	@Override
	public void refreshDayRoute() {
		if (sourceId != null && currentDay != null && !offline) {

			synchronized (futures) {
				isLoaded = false;
				statusMessage = null;
				futures.forEach(f -> f.cancel(true));
				futures.clear();
				Future<?> visitFuture = getExecutorService(action).schedule(() -> {
					try {
						// The loaded list replaces all visits through insertOrdered, which clears
						// first. An interrupted load drops its result and leaves isLoaded false.
						List<ServiceVisit> newVisits = action.apply(sourceId, currentDay);
						if (!Thread.currentThread().isInterrupted()) {
							insertOrdered(newVisits);
							isLoaded = true;
						}
					} catch (CancellationException e) {
					} catch (Exception ex) {
						statusMessage = ex.getMessage();
						serviceManager.getClientLogger().exception(getClass().getName(), ex);
					}
					notifyRepaintListeners();
				}, 200, TimeUnit.MILLISECONDS);
				futures.add(visitFuture);
				// Each additional action runs on its own executor with the same delay and is
				// tracked with the load, so the next refresh cancels it too.
				futures.addAll(additionalActions.stream().map(action -> getExecutorService(action).schedule(() -> {
					action.accept(sourceId, currentDay);
					notifyRepaintListeners();
				}, 200, TimeUnit.MILLISECONDS)).toList());
			}
		}
	}

	public VisitDisplayMode getVisitDisplayMode() {
		return visitDisplayMode;
	}

	/**
	 * The duration comes from the family util rather than from the visit's own time.
	 */
	protected int getVisitDuration(ServiceVisit v) {
		return getFamilyUtil().getDuration(v);
	}

	@Override
	public ServiceVisitFamilyUtil getFamilyUtil() {
		return serviceVisitfamilyUtil ;
	}

	/**
	 * Returns the transport leg leading to the given visit, as computed from the last displayed
	 * list.
	 */
	@Override
	public GeoDistance getTransport(ServiceVisit v) {
		return transportRouteUtil.getTransportBefore(v.getId());
	}
	
	/**
	 * The loaded visits and the ignore rules depend on the mode, so a change clears everything and
	 * reloads.
	 */
	@Override
	public void setWorkMode(WorkMode mode) {
		if (workMode != mode) {
			workMode = mode;
			clearVisits();
			refreshDayRoute();
		}
	}

	@Override
	public WorkMode getWorkMode() {
		return workMode;
	}
	
	@Override
	public boolean isWorkModeRota() {
		return workMode == WorkMode.Rota;
	}

	@Override
	public boolean isWorkModeCalendar() {
		return workMode == WorkMode.Calendar;
	}
	
	/**
	 * Works on top-level visits only. With showSuspendedVisits on, calendar mode hides retired
	 * visits and other modes show everything; with it off, suspended visits are hidden.
	 */
	@Override
	public List<V> filterSuspendedDisplayedVisits() {
		List<V> displayedVisits = getDisplayedVisits(false);
		if (serviceManager.isFilterEnabled("showSuspendedVisits")) {
			if (workMode != WorkMode.Calendar) {
				return displayedVisits;
			} else {
				return displayedVisits.stream().filter(dv -> !getFamilyUtil().isRetired(dv.getVisit())).collect(Collectors.toList());
			}
		} else {
			return displayedVisits.stream().filter(dv -> !getFamilyUtil().isSuspended(dv.getVisit())).collect(Collectors.toList());
		}
	}

	@Override
	public MovedVisit getInsertedVisit() {
		return insertedVisit;
	}

	@Override
	public List<V> getDisplayedVisits(boolean childrenIncluded) {
		return childrenIncluded ? displayedVisitsWithChildren : displayedVisits;
	}
	
	@Override
	public V getInsertedDisplayedVisit() {
		return insertedVisitsDisplayed;
	}
	
	/**
	 * Checks top-level displayed visits only, not children.
	 */
	@Override
	public List<V> getMovedVisits() {
		List<V> moved = new LinkedList<>();
		for (V v : displayedVisits) {
			if (v.hasMoved()) {
				moved.add(v);
			}
		}
		return moved;
	}
	
	/**
	 * Finds a visit the moved one could join as a child. Returns null when composite visits are
	 * off or the moved visit may not change. Otherwise it is the first unmoved, changeable,
	 * non-cancelled displayed visit of the same customer and matching origin, other than the moved
	 * visit itself, whose span contains the moved start; for example, a drop at 10:00 onto a
	 * same-customer visit from 09:30 to 10:30 returns that visit.
	 */
	@Override
	public MovedVisit getParentCandidate(MovedVisit movedVisit) {
		if (!serviceManager.isCompositeVisitsEnabled()) {
			return null;
		}
		ServiceVisit v = movedVisit.getVisit();
		if (!mayChange(v)) {
			return null;
		}
		return displayedVisits.stream()
		.filter(dv -> !dv.hasMoved())
		.filter(dv -> WorkMode.originWorkModeMatch(dv.getVisit().getCurrentOwner(), workMode))
		.filter(dv -> dv.getVisit().getCustomerId().equals(v.getCustomerId()))
		.filter(dv -> !dv.getVisit().getId().equals(v.getId()))
		.filter(dv -> !serviceVisitfamilyUtil.isCancelled(dv.getVisit()))
		.filter(dv -> mayChange(dv.getVisit()))
		.filter(dv -> dv.getWhen().contains(movedVisit.getWhen().getFrom())).findFirst().orElse(null);

	}

	/**
	 * Builds the displayed span from the visit's date and start, plus the duration from the family
	 * util.
	 */
	protected V getDisplayedVisit(ServiceVisit visit) {
		int duration = getVisitDuration(visit);
		WhenDate when = new WhenDate(visit.getDate(), visit.when().getFrom(), duration);
		return displayedVisitUtil.createMovedVisit(new MovedVisit(visit, when));
	}

	protected Stream<ServiceVisit> getChildren(ServiceVisit visit) {
		return getVisits().stream()
				.filter(v -> ServiceVisitFamilyUtil.isChildOf(v, visit.getId()))
				.filter(v -> v.getVersion().getState() != Version.State.Deleted);
	}
	
	
	/**
	 * An update is ignored in three cases: it is a calendar visit while in rota mode, it is older
	 * than the known version taking the current owner into account, or it is a deleted rota visit
	 * whose version equals the known one.
	 */
	protected boolean ignoreUpdate(ServiceVisit ny, ServiceVisit old) {
		// ignore calendar updates if we are in rota mode!
		boolean ignore = isWorkModeRota() && ny.getCurrentOwner() == ServiceVisit.Origin.Calendar;
		if (old != null) {
			// ignore updates to visits if they occured before old version
			ignore |= ServiceVisitUtil.isBeforeAccountForCurrentOwner(old, ny);
			// if visit is deleted, we dont want to rewrite it
			ignore |= (ny.getVersion().equals(old.getVersion()) && ny.getCurrentOwner() == ServiceVisit.Origin.Rota && ny.isDeleted());
		}

		return ignore;
	}
	
	/**
	 * Called after the transport route is updated, so the boundary covers the locations of the
	 * current displayed list.
	 */
	private void recalculatePositionRectangle() {
		List<WGS84Position> nodes = getTransportUtil().getLocations().stream().map(loc -> loc.getPosition()).toList();
		boundary = PositionBoundary.calcBoundary(nodes);
	}
	
	@Override
	public PositionBoundary getPositionBoundary() {
		return boundary;
	}
	
	/**
	 * The old copy is removed first so that a changed start is sorted again. The new copy is
	 * inserted only if it is planned, falls on the current day and belongs to this source;
	 * otherwise it stays removed.
	 */
	protected void visitChanged(ServiceVisit old, ServiceVisit ny) {
		if (ignoreUpdate(ny, old)) {
			return;
		}
		if (old != null) {
			removeVisit(old);
		}
		if (!Objects.equals("unplanned", ny.getRouteId()) && ny.when().getLocalDate().equals(currentDay) && correctSource(ny)) {
			insertOrdered(ny);
		} else {
			// extra check for rota -> calendar changes
			if (old != null && old.getCurrentOwner() == ServiceVisit.Origin.Rota && ny.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
				removedCalendarVisits.add(ny.getId());
			} 
		}
	}

	/**
	 * A calendar-owned id is recorded as removed even when the visit was not loaded here.
	 */
	public void removeVisit(ServiceVisit v) {
		synchronized (visits) {
			ServiceVisit removed = visits.remove(v.getId());
			if (removed != null) {
				orderedVisits.remove(removed);
				updateDisplayedVisits();
			}
			// extra check for calendar only deletions... dont insert them again
			if (v.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
				removedCalendarVisits.add(v.getId());
			}
		}
	}

	/**
	 * Replaces the whole set; sources other than routes skip unplanned visits.
	 */
	private void insertOrdered(List<ServiceVisit> visits) {
		clearVisits();
		for (ServiceVisit v : visits) {
			if (!getSourceType().equals(Route.class) && Objects.equals("unplanned", v.getRouteId())) {
				continue;
			}
			insert(v);
		}
		updateDisplayedVisits();
	}

	private void insertOrdered(ServiceVisit v) {
		insert(v);
		updateDisplayedVisits();
	}

	/**
	 * Every visit goes into allVisits. Non-deleted ones are placed after every visit they are not
	 * before; for example, with 08:00 and 10:00 present, a 09:00 visit lands at index 1.
	 */
	private void insert(ServiceVisit v) {
		synchronized (visits) {
			allVisits.put(v.getId(), v);
			if (!v.isDeleted()) {
				int i = 0;
				while (i < orderedVisits.size() && !v.when().before(orderedVisits.get(i).when())){ i++; }
				visits.put(v.getId(), v);
				orderedVisits.add(i, v);
				// A visit that is present again is no longer treated as deleted in the calendar.
				removedCalendarVisits.remove(v.getId());
			} else {
				// extra check for calendar only deletions... dont insert them again
				if (v.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
					removedCalendarVisits.add(v.getId());
				}
			}
		}
	}

	/**
	 * The inserted visit is dropped too, because it belonged to the old day or mode.
	 */
	private void clearVisits() {
		synchronized (visits) {
			this.orderedVisits.clear();
			this.visits.clear();
			this.allVisits.clear();
			this.removedCalendarVisits.clear();
			this.insertedVisit = null;
		}
		updateDisplayedVisits();
	}

	/**
	 * True when the known copy is a deleted calendar visit, or when the id was recorded as removed
	 * from the calendar.
	 */
	private boolean isVisitDeletedInCalender(String visitId) {
		ServiceVisit existingVisit = getVisit(visitId, true);
		if (existingVisit != null && existingVisit.getCurrentOwner() == ServiceVisit.Origin.Calendar && existingVisit.isDeleted()) {
			return true;
		} else {
			return removedCalendarVisits.contains(visitId);
		}
	}

	/**
	 * Both lookups run under the visits lock, so a reader never sees a half-done insert.
	 */
	@Override
	public ServiceVisit getVisit(String id, boolean includeDeleted){
		synchronized (visits) {
			return includeDeleted ? allVisits.get(id) : visits.get(id);
		}
	}

	/**
	 * Returns copies, so callers can iterate while background loads change the maps.
	 */
	@Override
	public List<ServiceVisit> getVisits(){
		synchronized (visits) {
			return new ArrayList<ServiceVisit>(this.visits.values());
		}
	}

	protected List<ServiceVisit> getOrderedVisits(){
		synchronized (visits) {
			return new ArrayList<ServiceVisit>(this.orderedVisits);
		}
	}

	/**
	 * Works on a snapshot of the ordered visits. Children are grouped under their parent id
	 * instead of being listed on their own. Deleted, completed and cancelled visits are kept aside
	 * and placed only after the inserted visit has been placed. The children are then merged in,
	 * the transport route and boundary are rebuilt from the full list, and both lists are
	 * published before the repaint.
	 */
	private void updateDisplayedVisits() {
		List<V> visits = new LinkedList<V>();
		List<V> dontPushTheseVisits = new LinkedList<V>();
		Map<String, List<ServiceVisit>> children = new HashMap<>();
		for (ServiceVisit v : getOrderedVisits()) {
			if (!hideVisit(v)) {
				if (ServiceVisitFamilyUtil.isChild(v)) {
					children.computeIfAbsent(ServiceVisitFamilyUtil.getParentId(v), x -> new LinkedList<>()).add(v);
				} else {
					V dv = getDisplayedVisit(v);
					VisitLifeCycleState state = VisitLifeCycleState.getState(v);
					if (v.getVersion().getState() == Version.State.Deleted || state == VisitLifeCycleState.Completed || state == VisitLifeCycleState.Cancelled) {
						dontPushTheseVisits.add(dv);								
					} else {
						visits.add(dv);
					}
				}
			}
		}
		if (insertedVisit != null) {
			insertedVisitsDisplayed = displayedVisitUtil.addInsertedVisit(visitDisplayMode, visits, insertedVisit);
			// A parent being moved to another route takes its own children, not the ones loaded
			// under its id here.
			if (ServiceVisitFamilyUtil.isParent(insertedVisit.getVisit())
				&& !Objects.equals(insertedVisit.getRouteId(), insertedVisit.getVisit().getRouteId())) {
				children.put(insertedVisit.getVisit().getId(), insertedVisit.getChildren());
			}
		} else {
			insertedVisitsDisplayed = null;
		}
		// Each set-aside visit is placed through insertVisit with false, after the active visits
		// and the inserted visit are in place.
		dontPushTheseVisits.forEach(dv -> displayedVisitUtil.insertVisit(dv, visits, false));
		List<V> childrenIncluded = mergeChildren(visits, children);
		transportRouteUtil.setVisits(childrenIncluded);
		recalculatePositionRectangle();
		displayedVisits = visits;
		displayedVisitsWithChildren = childrenIncluded;

		notifyRepaintListeners();
	}

	/**
	 * Each parent is followed by its children, drawn with the parent's time and route. For
	 * example, parent P at 10:00 with children c1 and c2 gives P, c1 and c2, all at 10:00.
	 * Children whose parent is not displayed are dropped.
	 */
	private List<V> mergeChildren(List<V> visits, Map<String, List<ServiceVisit>> children) {
		return visits.stream()
		   .map(v -> {
			   List<V> all = new LinkedList<>();
			   all.add(v);
			   if (ServiceVisitFamilyUtil.isParent(v.getVisit())) {
				   children.getOrDefault(v.getVisit().getId(), Collections.emptyList()).forEach(visit -> all.add(displayedVisitUtil.createMovedVisit(new MovedVisit(visit, v.getWhen(), v.getRouteId()))));
			   }
			   return all;
		   }).flatMap(Collection::stream).collect(Collectors.toList());
	}

	/**
	 * Customer sources hide slave visits. The list mode shows only visits without a fixed time,
	 * and time-of-day mode only visits with one. The inserted visit's original is hidden because
	 * it is drawn at its new place, and so are visits moved outside the route.
	 */
	private boolean hideVisit(ServiceVisit v) {
		boolean ignore = false;
		ignore |= sourceType.equals(Customer.class) && SlaveVisitRule.isSlaveVisit(v);
		// if start time is unknown, dont display it.. except in the list
		ignore |= !v.isWhenFixed() && visitDisplayMode == VisitDisplayMode.TimeOfDay;
		ignore |= v.isWhenFixed() && visitDisplayMode == VisitDisplayMode.List;
		ignore |= insertedVisit != null && insertedVisit.getVisit().getId().equals(v.getId());
		ignore |= DisplayedVisitDayController.movedOutsideRoute(v, this);
		return ignore;
	}

	/**
	 * Rebuilds the displayed lists only when the inserted visit really changes.
	 */
	private void setInsertedVisit(MovedVisit v) {
		if (!Objects.equals(v, insertedVisit)) {
			insertedVisit = v;
			updateDisplayedVisits();
		}

	}

	@Override
	public void setShiftVisits(boolean shiftVisits) {
		this.displayedVisitUtil.setShiftVisits(shiftVisits);
	}

	@Override
	public String getSourceId() {
		return sourceId;
	}

	@Override
	public void addRepaintListener(Runnable listener) {
		repaintListeners.add(listener);
	}

	@Override
	public void removeRepaintListener(Runnable listener) {
		repaintListeners.remove(listener);
	}

	@Override
	public String getErrorMessage() {
		return statusMessage;
	}

	@Override
	public TransportRouteUtil<MovedVisit> getTransportUtil() {
		return transportRouteUtil;
	}
	
	public TransportRouteUtil<MovedVisit> getMovedTransportUtil() {
		return transportRouteUtil;
	}

	/**
	 * A null or foreign visit clears the mark and always repaints; a visit of this source repaints
	 * only when the mark changes.
	 */
	@Override
	public void setMarkedVisit(ServiceVisit v) {
		if (v == null || !correctSource(v)) {
			markedVisit = null;
			notifyRepaintListeners();
		} else {
			if (!Objects.equals(markedVisit,v)) {
				markedVisit = v;
				notifyRepaintListeners();
			}
		}
	}

	@Override
	public ServiceVisit getMarkedVisit() {
		return markedVisit;
	}

	/**
	 * A visit that is not accepted here (null, another route or day, or unchanged) clears the
	 * inserted visit. A dragged master visit moves its loaded slaves along to the same time,
	 * recursively, and related visits may then be shown moved through adjustRelationFulfillments.
	 * An accepted visit becomes the inserted visit.
	 */
	@Override
	public void setMovingVisit(MovedVisit v) {
		movingVisit = v;
		if (v == null || !acceptMovingVisit(v)) {
			setInsertedVisit(null);
			if (v != null) {
				if (SlaveVisitRule.isMasterVisit(v.getVisit())) {
					SlaveVisitRule.getSlaves(v.getVisit()).stream().map(ref -> getVisit(ref.getReferenceId(), false)).filter(Objects::nonNull).forEach(slave -> setMovingVisit(new MovedVisit(slave, v.getWhen())));
				}
				adjustRelationFulfillments(v);
			}
		} else {
			setInsertedVisit(v);
		}
	}
	
	@Override
	public void setHoveredVisit(ServiceVisit hoveredVisit) {
		if (!Objects.equals(this.hoveredVisit, hoveredVisit)) {
			this.hoveredVisit = hoveredVisit;
			notifyRepaintListeners();
		}
	}
	
	@Override
	public ServiceVisit getHoveredVisit() {
		return hoveredVisit;
	}

	
	/**
	 * For the moved visit and its children, each time-relation fulfilment that points to a visit
	 * loaded here is checked. When the constraint with that id, on either visit, has earliest and
	 * latest both 0, the related visit, or its parent if it is a child, is shown inserted at the
	 * moved start with its own date and duration. For example, a drag to 14:00 shows a related
	 * 30-minute visit from 14:00 to 14:30; if several match, the last one wins.
	 */
	private void adjustRelationFulfillments(MovedVisit mv) {
		Stream.concat(Stream.of(mv.getMovedServiceVisit()), mv.getChildren().stream())
			.forEach(v -> TimeRelationUtil.getTimeRelationFulfillments(v).forEach(f -> {
				ServiceVisit sv = getVisit(f.getReferenceId(), false);
				if (sv != null) {
					TimeRelationConstraint constraint = Stream.of(sv, v)
						.map(timeRelationUtil::getTimeRelationConstraints)
						.flatMap(Collection::stream)
						.filter(c -> c.getId().equals(f.getConstraintId())).findFirst().orElse(null);
					if (constraint != null && constraint.getEarliest().intValue() == 0 && constraint.getLatest().intValue() == 0) {
						if (ServiceVisitFamilyUtil.isChild(sv)) {
							sv = serviceVisitfamilyUtil.getParent(sv);
						}
						setInsertedVisit(new MovedVisit(sv, new WhenDate(sv.when().getLocalDate(), new When(mv.getWhen().getFrom(), sv.when().getDuration()))));
					}
				}
			}));
	}

	/**
	 * Only drops on this source and the current day are accepted. In list mode, only non-parent
	 * visits with a negative start are accepted; other modes accept any real move.
	 */
	private boolean acceptMovingVisit(MovedVisit v) {
		if (Objects.equals(v.getRouteId(), getSourceId())
				&& Objects.equals(v.getWhen().getLocalDate(), getCurrentDay())) {
			if (visitDisplayMode == VisitDisplayMode.List) {
				return v.getWhen().getFrom() < 0 && !ServiceVisitFamilyUtil.isParent(v.getVisit());
			} else { 
				return wasVisitMoved(v);				
			}
		}
		return false;
	}
	
	/**
	 * True when nothing is inserted yet, or when the inserted entry differs from v by reference or
	 * by start time.
	 */
	private boolean wasVisitMoved(MovedVisit v) {
		MovedVisit iv = getInsertedVisit();
		return iv == null || iv.getVisit() != v || iv.getWhen().getFrom() != v.getWhen().getFrom();
	}

	@Override
	public MovedVisit getMovingVisit() {
		return movingVisit;
	}
	

	/**
	 * Takes effect from the next refreshDayRoute onward.
	 */
	@Override
	public void addAdditionalActions(BiConsumer<String, LocalDate> action) {
		additionalActions.add(action);
		
	}
	
	/**
	 * Always repaints, even when the mode is unchanged.
	 */
	@Override
	public void setSelectionMode(SelectionMode selectionMode) {
		this.selectionMode = selectionMode;
		notifyRepaintListeners();
	}
	
	@Override
	public SelectionMode getSelectionMode() {
		return selectionMode;
	}
}
