/*
 * Turns changes to rota visits, day route headers, calendar service visits and service agreements
 * into recalculations of per-route, per-day activity profiles. Each event handler checks whether
 * the change can affect route work time and, if so, queues (route id, date) pairs with an
 * asynchronous refresh handler. That handler runs on a single-thread tenant executor and calls
 * setActivityProfileByRoute for each pair. setActivityProfileByRoute loads the non-tentative day
 * route, computes its activity profile under the route's contract, and writes the summary plus the
 * header's group ids to the activity log as route properties.
 */
package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.AsyncResourceIdUpdateHandler;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

public class ActivityProfileRouteEventRule extends AbstractResourceEventRule {

  protected final Logger log = Logger.getLogger(getClass().getName());

  private final ActivityLogService activityLogService;
  private final RouteCalendar routeCalendar;
  private final RouteService routeService;
  private final DayRouteService dayRouteService;
  private final ContractService contractService;
  private final Rota rota;
  private final DayRouteTimeUtil dayRouteTimeUtil;

  /**
   * Receives (route id, date) refresh requests and runs performAction for each one, with a delay
   * read from the given property key under activitylogConfiguration; shutdown closes it.
   */
  protected final AsyncResourceIdUpdateHandler routeRefreshHandler;
  protected static final String ACTIVITYLOGSERVICE_DELAY_ROUTE = "activitylogservice.delay.route";

  private final ServiceAgreementFamilyUtil familyUtil;

  /**
   * These four handlers are registered by type in getResourceHandlers; each passes only the event
   * to its handler method and ignores the source.
   */
  private final ResourceEventHandler<ServiceVisit> serviceVisitHandler = (source, e) -> handleServiceVisit(e);

  private final ResourceEventHandler<RotaVisit> rotaVisitHandler = (source, e) -> handleRotaVisitEvent(e);

  private final ResourceEventHandler<DayRouteHeader> dayRouteHeaderHandler = (source, event) -> handleDayRouteHeaderEvent(event);

  private final ResourceEventHandler<ServiceAgreement> serviceAgreementHandler = (source, event) -> handleServiceAgreementEvent(event);

  public ActivityProfileRouteEventRule(PropertyService propertyService,
                                       RouteService routeService,
                                       CustomerService customerService,
                                       EmployeeService employeeService,
                                       DayRouteService dayRouteService,
                                       RouteCalendar routeCalendar,
                                       Rota rota,
                                       ServiceAgreementService serviceAgreementService,
                                       ActivityLogService activityLogService,
                                       GeoDistanceService distanceService,
                                       ResourceProvider<Location> locationService) {

    this.activityLogService = activityLogService;
    this.routeCalendar = routeCalendar;

    // Both monitors are read from the activitylogConfiguration property set, with defaults of true
    // and 600. They are passed into DayRouteTimeUtil, which uses them when it computes work time.
    PropertySetValueMonitor<Boolean> useActualVisitTimes = PropertySetValueMonitor
                    .getBooleanValueMonitor(
                      propertyService, "activitylogConfiguration", "workTimeByActualVisitTimes", true);
    PropertySetValueMonitor<Integer> splitWhenInactive = PropertySetValueMonitor
                    .getIntegerValueMonitor(
                      propertyService, "activitylogConfiguration", "workTimeSplitWhenInactive", 600);

    dayRouteTimeUtil = new DayRouteTimeUtil(distanceService, routeService, employeeService, customerService,
                    propertyService, locationService, useActualVisitTimes, splitWhenInactive);

    contractService = ContractUtil.getContractService(propertyService);
    this.dayRouteService = dayRouteService;
    this.routeService = routeService;
    this.rota = rota;
    familyUtil = new ServiceAgreementFamilyUtil(serviceAgreementService);
    routeRefreshHandler = new AsyncResourceIdUpdateHandler(Route.class.getSimpleName(),
                    propertyService,
                    "activitylogConfiguration",
                    ACTIVITYLOGSERVICE_DELAY_ROUTE) {
      @Override
      public void performAction(String resourceId, LocalDate date) {
        setActivityProfileByRoute(resourceId, date);
      }
    };
    // The refresh handler is started once, here, on its own named tenant thread, so every queued
    // recalculation runs on that single thread.
    TenantExecutors
      .newSingleThreadExecutor(propertyService.getTenantId(), "ActivityLog Route RefreshHandler")
      .execute(routeRefreshHandler);
  }

  @Override
  public void shutdown() {
    super.shutdown();
    // Closed after the base shutdown so the refresh thread is stopped as well; without this the
    // executor task would outlive the rule.
    routeRefreshHandler.close();
  }

  private void handleServiceVisit(VersionUpdateEvent<ServiceVisit> e) {
    ServiceVisit prev = e.getPreviousVersion();
    ServiceVisit updated = e.getUpdated();
    // Only non-tentative versions owned by the calendar are handled. Tentative edits are picked up
    // later, when the version that ends the tentative state arrives.
    if (updated.getCurrentOwner().equals(ServiceVisit.Origin.Calendar)
      && !updated.isTentative()
      && updateNeeded(prev, updated)) {
      // Groups the affected route ids by date for this event; because the values are sets, the
      // same route on the same date is queued once.
      Map<LocalDate, Set<String>> routesByDates = ServiceVisitUtil.getRoutesByDates(e);
      if(prev != null && prev.isTentative()) {
        // also refresh the route of the last non-tentative version, since the event may have been delayed
        Optional<ServiceVisit> lastNonTentative = routeCalendar.getResourceHistory(updated.getId()).stream()
          .filter(t -> !t.isTentative())
          .filter(t -> t.getVersion().isBefore(updated.getVersion()))
          .max(Version::compare);
        if(lastNonTentative.isPresent()) {
          // Adds the older placement's route to its own date, so the route the visit left is
          // recalculated too, not just the route it moved to.
          ServiceVisit p = lastNonTentative.get();
          routesByDates.computeIfAbsent(p.when().getLocalDate(), x -> new HashSet<>()).add(p.getRouteId());
        }
      }
      routesByDates.forEach((date, set) -> set.forEach(routeId -> requestRouteActivityProfileRecalculation(routeId, date)));
    }
  }

  /**
   * A new visit (no previous version) or a deleted one always needs recalculation. Otherwise any
   * one of the checked changes is enough. For example, a version that keeps the same place,
   * children, family and cancelled state returns false.
   */
  private boolean updateNeeded(ServiceVisit prev, ServiceVisit updated) {
    if(prev == null || updated.isDeleted()) {
      return true;
    }
    boolean needed = false;
    needed |= prev.isTentative() && !updated.isTentative();
    needed |= ServiceVisitUtil.wasMoved(prev, updated);
    needed |= !ResourceFamilyUtil.sameChildren(prev, updated);
    needed |= ResourceFamilyUtil.leavesFamily(prev, updated);
    needed |= VisitLifeCycleState.changedCancelledState(prev, updated);
    return needed;
  }


  private void handleRotaVisitEvent(VersionUpdateEvent<RotaVisit> e) {
    if(updateNeeded(e.getPreviousVersion(), e.getUpdated())) {
      // Rota visits recur, so one change can affect many days. For each route, the activity log is
      // queried from LocalDate.now() with a null end argument, and every returned entry's date is
      // queued.
      RotaVisitUtil.getRoutes(e).forEach(route ->
        activityLogService.getResourcesBySource(Route.class, route, LocalDate.now(), null)
        .forEach(ac -> requestRouteActivityProfileRecalculation(route, ac.getDate()))
      );
    }
  }

  /**
   * Unlike the service visit check, tentative and cancelled states are not considered here;
   * changed deviation days are.
   */
  private boolean updateNeeded(RotaVisit prev, RotaVisit updated) {
    if(prev == null || updated.isDeleted()) {
      return true;
    }
    boolean needed = false;
    needed |= RotaVisitUtil.wasMoved(prev, updated);
    needed |= RotaUtil.changedDeviationDays(prev, updated);
    needed |= !ResourceFamilyUtil.sameChildren(prev, updated);
    needed |= ResourceFamilyUtil.leavesFamily(prev, updated);
    return needed;
  }

  private void handleDayRouteHeaderEvent(VersionUpdateEvent<DayRouteHeader> event) {
    DayRouteHeader updated = event.getValue().getResource();
    DayRouteHeader prev = event.getPreviousVersion();
    // A new header or a changed transport mode alters travel times, so only that route and date is
    // queued.
    if (prev == null || DayRouteUtil.isTransportModeChanged(prev, updated)) {
      requestRouteActivityProfileRecalculation(updated.getRouteId(), updated.getDate());
    }
  }

  private void handleServiceAgreementEvent(VersionUpdateEvent<ServiceAgreement> event) {
    ServiceAgreement updated = event.getValue().getResource();
    ServiceAgreement prev = event.getPreviousVersion();
    if (updateNeeded(prev, updated)) {
      List<ServiceAgreement> sas = List.of(updated);
      // When a parent agreement's inactive periods change, its family members are recalculated
      // instead of the parent alone. Only members that are active and whose end date is null or
      // not before today are kept; for example, a child that ended yesterday is dropped.
      if (ServiceAgreementFamilyUtil.isParent(updated) && ActiveResourceUtil.changedInactivePeriods(prev, updated)) {
        sas = familyUtil.streamChildOrAllFamilyMembers(updated).filter(sa -> sa.isActive()).filter(sa -> sa.getEndDate() == null || !sa.getEndDate().isBefore(LocalDate.now())).toList();
      }
      // Each agreement's rota visits are reduced to distinct routes, and each route is queued for
      // every date its activity log query returns from today on.
      sas.forEach(sa -> rota.getResourcesBySource(ServiceAgreement.class, sa.getId()).stream()
          .map(RotaVisit::getRoute)
          .distinct()
          .forEach(route -> activityLogService.getResourcesBySource(Route.class, route, LocalDate.now(), null)
            .forEach(ac -> requestRouteActivityProfileRecalculation(route, ac.getDate()))));
    }
  }


  /**
   * A newly created agreement (no previous version) triggers nothing. Only a change in inactive
   * periods or in the agreement's period triggers recalculation.
   */
  private boolean updateNeeded(ServiceAgreement prev, ServiceAgreement updated) {
    if (prev == null) {
      return false;
    }
    return ActiveResourceUtil.changedInactivePeriods(prev, updated) || !prev.samePeriod(updated);
  }

  @Override
  public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
    return List.of(
        new DefaultResourceEventRuleHandler(RotaVisit.class, rotaVisitHandler),
        new DefaultResourceEventRuleHandler(DayRouteHeader.class, dayRouteHeaderHandler),
        new DefaultResourceEventRuleHandler(ServiceVisit.class, serviceVisitHandler),
        new DefaultResourceEventRuleHandler(ServiceAgreement.class, serviceAgreementHandler));
  }

  /**
   * Public entry point for queuing; it does no work itself, and the calculation happens later on
   * the refresh thread.
   */
  public void requestRouteActivityProfileRecalculation(String sourceId, LocalDate date) {
    routeRefreshHandler.requestRefresh(sourceId, date);
  }

  public void setActivityProfileByRoute(String routeId, LocalDate date) {
    // The unplanned route id is skipped before any lookup.
    if ("unplanned".equals(routeId)) {
      return;
    }
    DayRouteHeader drh = dayRouteService.getDayRouteHeader(routeId, date);
    // A missing header or day route only logs a warning and returns. No properties are written, so
    // any earlier stored values for that route and date stay as they were.
    if (drh == null) {
      log.warning("Could not recalc activity profile. DayRouteHeader not found, id=" + routeId + " date=" + date);
      return;
    }
    // Tentative visits are excluded, matching the handlers, which ignore tentative service visits.
    DayRoute d = routeCalendar.getDayRoute(drh.getRouteId(), drh.getDate(), TentativeFilter.exclude);
    if (d == null) {
      log.warning("Could not recalc activity profile. DayRoute not found, id=" + routeId + " date=" + date);
      return;
    }
    // The contract is resolved from the header's route, falling back to the default contract.
    Contract contract = getContract(List.of(drh));
    ActivityProfile apByRoute = dayRouteTimeUtil.calculateActivityProfileForDayRoute(
            Arrays.asList(d), contract);
    // The summary entries go in first and the header's group ids are added on top. The whole map
    // is then stored for the route and date in a single call.
    Map<String, String> propertyUpdateMap = new HashMap<>();
    propertyUpdateMap.putAll(RouteSummaryUtil.getRouteSummary(apByRoute));
    ResourceGroupUtil.setGroupIds(propertyUpdateMap, ResourceGroupUtil.getGroupIds(drh));

    activityLogService.addResourceProperties(Route.class, d.getRouteId(), date, propertyUpdateMap);
  }

  /**
   * Maps each distinct route id to its route resource and contract, skipping nulls at each step,
   * and takes the first contract found. If none is found, the default contract is used. With the
   * single header passed in, at most one route is checked.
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
