/*
 * Turns a calendar planning job into a solver problem and turns the solved problem back into
 * service visits. setupProblem builds one route per day-route header that has sub-routes. It keeps
 * only the visits the job plans and that are not locked, sorts them per route and records each
 * visit's successor. It then packs each visit's time windows, employee allow and avoid sets,
 * time-relation groups and master/slave links into constants. Routes receive a lookup into a
 * location cache that is filled only while those visits are built, so the lookup resolves only
 * after setupProblem has finished the visit list. getSolution returns the locked originals
 * unchanged, followed by new visits created from each solved route.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.score.HardSoftScore;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.CustomerEmployeeMatchUtil;
import dk.jalrolix.dispatch.admin.Gender;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.dayroute.TimedResourceComparator;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.planning.handlers.CalendarPlanningCommandHandler;
import dk.jalrolix.dispatch.planning.impl.PlanningJobCalendar;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.visitprofile.VisitProfileDelta;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileModifiable;

import java.util.Arrays;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Uses ServiceVisit as its resource type. routeService and validationService are not declared here
 * and are read from the superclass, which receives them in the constructor.
 */
public class OptaSolverCalendar extends OptaSolver<ServiceVisit> {

    private final TransportDayRouteUtil transportUtil;
    private final VisitProfileEmployeesUtil visitProfileUtil;
    private final TimeRelationUtil<ServiceVisit> timeRelationUtil;
    private final PlanningUtil planningUtil;

    /**
     * Used only to resolve master and slave visits by id when deciding whether a visit's partners
     * are on planned routes.
     */
    private RouteCalendar routeCalendar;

    public OptaSolverCalendar(PropertyService propertyService, TransportDayRouteUtil transportUtil,
                              RouteCalendar routeCalendar,
                              RouteService routeService,
            VisitProfileEmployeesUtil visitProfileUtil,
            ServiceVisitTimeRelationUtil timeRelationUtil,
            ValidationService validationService,
            PlanningUtil planningUtil) {
        super(propertyService, routeService, validationService);
        this.routeCalendar=routeCalendar;
        this.transportUtil = transportUtil;
        this.visitProfileUtil = visitProfileUtil;
        this.timeRelationUtil = timeRelationUtil;
        this.planningUtil = planningUtil;
    }

    /**
     * A visit counts as locked when the operation locks it, or when any master or slave partner
     * sits outside the routes being planned. The same test filters the solver input, sets the
     * locked flag in the visit constants and selects the locked visits returned by getSolution.
     */
    private boolean isLocked(PlanningOperation operation, ServiceVisit v, ServiceVisitFamilyUtil familyUtil,
                             Predicate<DayRouteHeaderId> planOnRoute) {
        return PlanningOperation.isLocked(operation, v, familyUtil) || !bothMasterOrSlavesArePlanned(v, planOnRoute);
    }

    /**
     * A slave needs its master to resolve through routeCalendar and to lie on a route accepted by
     * planOnRoute; an absent master gives false. A master needs every slave to pass the same test,
     * and a master with an empty slave list passes because allMatch on nothing is true. For
     * example, a master with two slaves, one of them on a route outside the job, gives false, so
     * the master is treated as locked. A visit that is neither master nor slave always passes.
     */
    protected boolean bothMasterOrSlavesArePlanned(ServiceVisit v, Predicate<DayRouteHeaderId> planOnRoute) {
        
        if (SlaveVisitRule.isSlaveVisit(v)) {
            return Optional.ofNullable(SlaveVisitRule.getMasterVisit(v))
                    .map(routeCalendar::getResource)
                    .map(ServiceVisit::getDayRouteHeaderId)
                    .map(planOnRoute::test)
                    .orElse(false);
        } else if (SlaveVisitRule.isMasterVisit(v)) {
            return SlaveVisitRule.getSlaves(v)
            .stream()
            .map(ResourceReference::getReferenceId)
            .map(id -> Optional.ofNullable(routeCalendar.getResource(id))
                    .map(ServiceVisit::getDayRouteHeaderId)
                    .map(planOnRoute::test)
                    .orElse(false))
            .allMatch(Boolean::booleanValue);
        }
        return true;
    }

    public OptaSolution setupProblem(PlanningJobCalendar planningJob) {
        // Fixed solution name handed to OptaSolution.
        String name = "demo";
        Map<DayRouteHeader, List<ServiceVisit>> visitsByRoute = planningJob.getVisitsByRoute();

        PlanningOperation operation = planningJob.getOperation();
        PlanningProfile profile = planningJob.getProfile();
        Predicate<DayRouteHeaderId> planOnRoute = planningJob::planOnRoute;

        OptaConstraintConfiguration constraintConfiguration = getConfiguration(planningJob.getProfile());
        
        boolean isSingleRoute = PlanningDayRouteCommand.isSingleRoute(planningJob.getCommand());
        
        // Collectors.toMap without a merge function throws IllegalStateException if two headers
        // share a DayRouteHeaderId, so every header must have a distinct id.
        Map<DayRouteHeaderId, DayRouteHeader> dayRouteHeaders = visitsByRoute.keySet()
                .stream()
                .collect(Collectors.toMap(DayRouteHeader::getDayRouteHeaderId, Function.identity()));

        // One route-service lookup per header. Collectors.toMap rejects null values, and
        // r.isStash() is called later, so every header's route must resolve.
        Map<DayRouteHeaderId, Route> routes = visitsByRoute.keySet()
                .stream()
                .collect(Collectors.toMap(DayRouteHeader::getDayRouteHeaderId, h -> routeService.getResource(h.getRouteId())));


        // A visit listed under more than one header is kept once, and the first occurrence wins.
        Map<String, ServiceVisit> allVisits = visitsByRoute.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(AbstractResource::getId, Function.identity(), (a, b) -> a));

        // Keyed by each visit's location index and filled at the end of the visit mapping below;
        // routes receive only the get method, so they see entries only after visitList is
        // complete.
        Map<Short, OptaLocation> locationCache = new HashMap<>();

        Map<DayRouteHeaderId, List<OptaSubRoute>> subRouteMap = PlanningUtil.getSubRoutes(planningJob, transportUtil);
        Map<DayRouteHeaderId, List<OptaRouteDivider>> routeDividerMap = PlanningUtil.getRouteDividers(planningJob);

        // Headers without an entry in subRouteMap get no OptaRoute. Their visits still pass
        // through the filtering and mapping below.
        List<OptaRoute> routeList = visitsByRoute.entrySet().stream()
                .filter(entry -> subRouteMap.get(entry.getKey().getDayRouteHeaderId()) != null)
                .map(entry -> {
                    DayRouteHeader header = entry.getKey();
                    Route r = routes.get(header.getDayRouteHeaderId());
                    // This per-route instance, built from the header and its visits, shadows the
                    // field of the same name inside this lambda.
                    TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(header, entry.getValue());
                    return new OptaRoute(header.getDayRouteHeaderId().getId(),
                            header.getAssignedEmployeeId(),
                            subRouteMap.get(header.getDayRouteHeaderId()),
                            routeDividerMap.getOrDefault(header.getDayRouteHeaderId(), List.of()),
                            DayRouteUtil.getQualifications(header),
                            transportUtil,
                            profile.getMinimumPauseMinutes(),
                            r.isStash(),
                            locationCache::get);
                })
                .collect(Collectors.toList());

        // Used to key both the constraint groups and the fulfillment groups below, so the two maps
        // share group names.
        BiFunction<ServiceVisit, String, String> getConstraintGroup = getConstraintGroupFunction(allVisits);

        ServiceVisitFamilyUtil familyUtil = ServiceVisitFamilyUtil.byCachedVisits(allVisits.values());

        int allowedTimeRelationDeviation = getAllowedTimeRelationDeviation();

        // Maps each kept visit id to the next kept visit on the same route. A route sorted as A,
        // B, C gives A→B and B→C; C gets no entry.
        Map<String, String> nextVisit = new HashMap<>();

        // The kept visits are flattened route by route in the iteration order of visitsByRoute.
        // Each route is sorted by a comparator built over its full, unfiltered visit list.
        List<ServiceVisit> allPlanningVisitsByRoute = visitsByRoute.entrySet()
                .stream()
                .map(entry -> {
                    List<ServiceVisit> visits = entry.getValue();
                    List<ServiceVisit> sorted = visits.stream()
                            .filter(v -> planningJob.planVisit(v, familyUtil))
                            .filter(v -> !isLocked(operation, v, familyUtil, planOnRoute))
                            .sorted(new TimedResourceComparator(visits))
                            .toList();
                    // The loop stops one short of the end because the last visit has no successor.
                    for (int i = 0; i + 1 < sorted.size(); i++) {
                        nextVisit.put(sorted.get(i).getId(), sorted.get(i + 1).getId());
                    }

                    return sorted;
                })
                .flatMap(Collection::stream)
                .toList();
        
        // The assigned employees of the planned routes, deduplicated by id. Their ids decide which
        // approved assignments can be honoured.
        Collection<Employee> employees = getEmployees(visitsByRoute.keySet(), planOnRoute);
        Set<String> planningEmployees = employees.stream()
                .map(AbstractResource::getId)
                .collect(Collectors.toSet());

        Map<String, Set<String>> newEmployeesByCustomer = getNewEmployeeByCustomer(visitsByRoute, planOnRoute);

        // Starts at 1 and is cast to short for each visit, so indices stay distinct only up to
        // 32767 visits. The same value keys the location cache.
        AtomicInteger index = new AtomicInteger(1);
        List<OptaVisit> visitList = allPlanningVisitsByRoute.stream()
                .map(v -> {
                    // The start time from the visit's own when, with the duration taken from the
                    // family.
                    When originalWhen = new When(v.when().getFrom(), familyUtil.getDuration(v));
                    List<When> saWhen = CalendarPlanningCommandHandler.getAllowedWhen(v, familyUtil, validationService, operation);
                    Set<QualificationReference> neededQualifications = CalendarPlanningCommandHandler.getUnApprovedQualifications(v, familyUtil, validationService);
                    // Left null for single-route commands; otherwise built from the route list and
                    // the qualifications that have not been approved.
                    Set<String> routeQualifications = isSingleRoute ? null : getAllowedRoutes(routeList, neededQualifications);
                    // The original route and the successor are kept only when the visit's current
                    // route is itself being planned; otherwise both are null.
                    DayRouteHeaderId originalRoute = planOnRoute.test(v.getDayRouteHeaderId()) ?  v.getDayRouteHeaderId() : null;
                    String nextVisitId = planOnRoute.test(v.getDayRouteHeaderId()) ? nextVisit.get(v.getId()) : null;
                    When rawWhen = planningUtil.getExpectedWhenProvider().apply(v);
                    // A band centred on the expected start, in which the raw duration is ignored.
                    // With an expected start of 600 and a deviation of 30, this gives When(570,
                    // 60), which spans 570 to 630.
                    When expectedWhen =  new When(rawWhen
                            .getFrom() - profile.getExpectedWhenAllowedDeviation(), 2 * profile.getExpectedWhenAllowedDeviation());
                    
                    List<When> allowedWhen;
                    int allowedDeviation;

                    // The order of checks matters. An externally owned visit is pinned to its
                    // start with width 1 and zero deviation, even if its family is locked. A
                    // family-locked visit is pinned too but uses the profile's locked deviation.
                    // All others use the allowed windows and the service-agreement deviation.
                    if (v.getCurrentOwner() == ServiceVisit.Origin.External) {
                        allowedWhen = List.of(new When(v.when().getFrom(), 1));
                        allowedDeviation = 0;
                    } else if (familyUtil.isLocked(v)) {
                        allowedWhen = List.of(new When(v.when().getFrom(), 1));
                        allowedDeviation = profile.getLockedWhenAllowedDeviation();
                    } else {
                        allowedWhen = saWhen;
                        allowedDeviation = profile.getServiceAgreementAllowedDeviation();
                        
                    }

                    // Customers with no entry get an empty set.
                    Set<String> newEmployees = newEmployeesByCustomer.getOrDefault(v.getCustomerId(), Set.of());

                    Set<String> allowedEmployees;
                    Set<String> avoidEmployees;

                    // Single-route commands carry no employee restrictions.
                    if (isSingleRoute) {
                        allowedEmployees=Set.of();
                        avoidEmployees=Set.of();
                    } else {

                        allowedEmployees = CustomerEmployeeMatchUtil.getEmployeesToAllow(v.getCustomer());
                        DayRouteHeader drh = dayRouteHeaders.get(v.getDayRouteHeaderId());

                        Set<String> avoidEmployeesByConfig = getEmployeesToAvoid(v, drh, familyUtil, validationService);
                        Set<String> avoidEmployeesByGender = getEmployeesToAvoidByGender(v, drh, familyUtil, employees,
                                validationService);

                        // Avoid set is the union of the customer's configured exclusions and the
                        // gender-based exclusions.
                        avoidEmployees = Stream.concat(avoidEmployeesByConfig.stream(), avoidEmployeesByGender.stream())
                                .collect(Collectors.toSet());

                        String approvedEmployee = getApprovedPlanningEmployee(v, drh, familyUtil, planningEmployees, validationService);

                        // When the header's assigned employee has an approved bad-assignment
                        // violation, that employee is added to a non-empty allow set and removed
                        // from the avoid set. An empty allow set is left as it is. Both sets are
                        // copied before they are changed, so the original sets are not modified in
                        // place.
                        if (approvedEmployee != null) {
                            if (!allowedEmployees.isEmpty() && !allowedEmployees.contains(approvedEmployee)) {
                                allowedEmployees = new HashSet<>(allowedEmployees);
                                allowedEmployees.add(approvedEmployee);
                            }
                            if (avoidEmployees.contains(approvedEmployee)) {
                                avoidEmployees = new HashSet<>(avoidEmployees);
                                avoidEmployees.remove(approvedEmployee);
                            }
                        }
                    }

                    // For each family member's time-relation constraint, the first fulfillment
                    // that covers it names a group. The constraint, widened by the allowed
                    // deviation, is stored under that group, and constraints that land on the same
                    // group are intersected.
                    Map<String,TimeRelationConstraint> timeConstraintGroups = new HashMap<>();

                    familyUtil.streamChildOrAllFamilyMembers(v)
                            .forEach(member -> timeRelationUtil.getTimeRelationConstraints(member)
                                    .forEach(c -> {
                                        TimeRelationUtil.getTimeRelationFulfillments(member)
                                                .stream()
                                                .filter(f -> f.covers(c))
                                                .findFirst()
                                                .ifPresent(f -> timeConstraintGroups.merge(
                                                        getConstraintGroup.apply(member, f.relationGroupKey(member.getId())),
                                                        TimeRelationUtil.expandSameTimeWindow(c, allowedTimeRelationDeviation),
                                                        TimeRelationUtil::intersect));
                                    }));

                    // Maps the head of each related visit's family to the group name of the
                    // relation. Relations pointing at visits outside this job are skipped, and a
                    // later relation to the same head overwrites an earlier one.
                    Map<String, String> timeFulfillmentGroups = new HashMap<>();

                    familyUtil.streamChildOrAllFamilyMembers(v)
                            .forEach(member -> TimeRelationUtil.getTimeRelationFulfillments(member)
                                    .forEach(f -> {
                                        ServiceVisit relation = allVisits.get(f.getReferenceId());
                                        if (relation != null) {
                                            timeFulfillmentGroups.put(
                                                    ServiceVisitFamilyUtil.getHeadOfFamilyId(relation),
                                                    getConstraintGroup.apply(member, f.relationGroupKey(member.getId())));
                                        }
                                    }));


                    // Parking time in whole minutes, truncated by toMinutes.
                    int parkingTime = (int) TransportUtil.getParkingTime(v).toMinutes();

                    int stashWeight = profile.getStashWeight(v, familyUtil);

                    // Only the first slave reference is carried into the constants; it is null
                    // when the visit has no slaves.
                    String slaveVisit = SlaveVisitRule.getSlaves(v)
                            .stream()
                            .map(ResourceReference::getReferenceId)
                            .findFirst()
                            .orElse(null);

                    String masterVisit = SlaveVisitRule.getMasterVisit(v);

                    // The locked flag is recomputed with the same test used for filtering. A visit
                    // is flagged as a customer visit unless its type is External.
                    OptaVisit.Constants data = new OptaVisit.Constants(v.getCustomerId(),
                            v.getGeoLocation(),
                            (short) index.getAndIncrement(),
                            originalWhen,
                            expectedWhen,
                            allowedWhen,
                            allowedDeviation,
                            routeQualifications,
                            Optional.ofNullable(originalRoute).map(DayRouteHeaderId::getId).orElse(null),
                            nextVisitId,
                            isLocked(operation, v, familyUtil, planOnRoute),
                            ServiceVisitUtil.getType(v) != Customer.Type.External,
                            newEmployees,
                            allowedEmployees,
                            avoidEmployees,
                            timeFulfillmentGroups,
                            timeConstraintGroups,
                            slaveVisit,
                            masterVisit,
                            stashWeight,
                            parkingTime,
                            1,
                            1L);

                    OptaVisit ov = new OptaVisit(v.getId(), data);
                    // Registers the visit under its location index so that the routes' lookup can
                    // resolve it.
                    locationCache.put(ov.getLocationIndex(), ov);
                    return ov;
                })
                .collect(Collectors.toList());

        return new OptaSolution(name, 1, routeList, visitList, constraintConfiguration);
    }

    /**
     * Returns the header's assigned employee only when that employee is among the planning
     * employees and the visit's bad-assignment violation has been approved; otherwise it returns
     * null.
     */
    private String getApprovedPlanningEmployee(ServiceVisit visit, DayRouteHeader dayRouteHeader,
                                               ServiceVisitFamilyUtil familyUtil, Set<String> planningEmployees,
                                               ValidationService validationService) {
        String assignedEmployeeId = dayRouteHeader.getAssignedEmployeeId();
        if (assignedEmployeeId != null && planningEmployees.contains(assignedEmployeeId) &&
                CalendarPlanningCommandHandler.hasApprovedViolations(SubType.Visit_BadEmployeeAssignment, visit, validationService, familyUtil)) {
            return assignedEmployeeId;
        }
        return null;
    }

    /**
     * The customer's excluded employees as an unmodifiable set, with duplicates collapsed by
     * Set.copyOf. The route's assigned employee is dropped from it only when that employee is
     * excluded and the bad-assignment violation has been approved.
     */
    private Set<String> getEmployeesToAvoid(ServiceVisit v, DayRouteHeader drh, ServiceVisitFamilyUtil familyUtil,
                                            ValidationService validationService) {
        Set<String> avoid = Set.copyOf(Arrays.asList(CustomerEmployeeMatchUtil.getEmployeesToAvoid(v.getCustomer())));
        if (!avoid.isEmpty() && Optional.ofNullable(drh.getAssignedEmployeeId()).map(avoid::contains).orElse(false) &&
            CalendarPlanningCommandHandler.hasApprovedViolations(SubType.Visit_BadEmployeeAssignment, v, validationService, familyUtil)) {
            // Allow this employee temporarily
            avoid=new HashSet<>(avoid);
            avoid.remove(drh.getAssignedEmployee().getId());
        }
        return avoid;
    }

    /**
     * With no preferredGender property, or a value that does not decode, nothing is avoided.
     * Otherwise every given employee whose gender differs is avoided, including one whose gender
     * is null. The assigned employee is exempted when the non-preferred-gender violation has been
     * approved.
     */
    private Set<String> getEmployeesToAvoidByGender(ServiceVisit v, DayRouteHeader drh,
                                                    ServiceVisitFamilyUtil familyUtil, Collection<Employee> employees,ValidationService validationService) {
        Gender preferredGender = Optional.ofNullable(v.getCustomer().getProperty("preferredGender"))
                .map(p -> Gender.decode(p, null)).orElse(null);

        if (preferredGender != null) {
            Set<String> avoid = employees.stream()
                    .filter(e -> !Objects.equals(preferredGender, Gender.getGender(e)))
                    .map(AbstractResource::getId)
                    .collect(Collectors.toSet());
            if (Optional.ofNullable(drh.getAssignedEmployeeId())
                    .map(avoid::contains).orElse(false) &&
                CalendarPlanningCommandHandler.hasApprovedViolations(SubType.Visit_NonPreferredGender, v, validationService, familyUtil)) {
                // Allow this employee temporarily
                avoid=new HashSet<>(avoid);
                avoid.remove(drh.getAssignedEmployee().getId());
            }
            return avoid;
        }

        return Set.of();
    }

    /**
     * Assigned employees of headers accepted by planOnRoute, with headers lacking an employee
     * skipped. Duplicates by id are collapsed, and the first one wins.
     */
    private Collection<Employee> getEmployees(Collection<DayRouteHeader> dayRouteHeaders,
                                              Predicate<DayRouteHeaderId> planOnRoute) {
        return dayRouteHeaders.stream()
                .filter(dr -> planOnRoute.test(dr.getDayRouteHeaderId()))
                .map(DayRouteHeader::getAssignedEmployee)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(AbstractResource::getId, Function.identity(),(a,b)->a))
                .values();
    }

    /**
     * For each customer of an External-type visit, this computes which planned-route employees are
     * not yet in that customer's visit profile. Each profile is loaded and wrapped, then updated
     * with the deltas of assigning every such visit on a planned route to that route's employee.
     * For example, with route employees {E1, E2, E3} and profile grouping ids {E1}, the result is
     * {E2, E3}.
     */
    public Map<String, Set<String>> getNewEmployeeByCustomer(Map<DayRouteHeader, List<ServiceVisit>> visitsByRoute,
                                                             Predicate<DayRouteHeaderId> planOnRoute) {
        
        // Headers are keyed by id, and the value is the assigned employee id; only planned headers
        // that have an employee are included.
        Map<DayRouteHeaderId, String> employeeByRoute = visitsByRoute.keySet().stream()
                .filter(dr -> planOnRoute.test(dr.getDayRouteHeaderId()))
                .filter(dr -> dr.getAssignedEmployee() != null)
                .collect(Collectors.toMap(DayRouteHeader::getDayRouteHeaderId, DayRouteHeader::getAssignedEmployeeId));

        List<ServiceVisit> allVisits = visitsByRoute.values().stream()
                .flatMap(Collection::stream)
                .filter(v -> ServiceVisitUtil.getType(v) == Customer.Type.External)
                .collect(Collectors.toList());

        Map<String, VisitProfileModifiable> profilesByCustomer = allVisits.stream()
                .map(ServiceVisit::getCustomerId)
                .distinct()
                .collect(Collectors.toMap(Function.identity(), customerId -> new VisitProfileModifiable(planningUtil.getVisitProfileProvider().apply(customerId))));

        // Visits on unplanned or unassigned routes contribute no deltas, but their customers still
        // get a result.
        allVisits.stream()
                .filter(v -> employeeByRoute.containsKey(v.getDayRouteHeaderId()))
                .forEach(v -> {
                    Collection<VisitProfileDelta> deltas = visitProfileUtil.getDelta(v,
                            employeeByRoute.get(v.getDayRouteHeaderId()), null);
                    profilesByCustomer.get(v.getCustomerId()).applyDeltas(deltas);
                });

        Map<String, Set<String>> newEmployeesByCustomer = profilesByCustomer.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> {
                    // Each customer starts from every route employee, then the employees already
                    // grouped in its updated profile are removed.
                    Set<String> employees = new HashSet<>(employeeByRoute.values());
                    employees.removeAll(e.getValue().getGroupingIds());
                    return employees;
                }));
        return newEmployeesByCustomer;
    }

    /**
     * The explainer is optional; without it no score appears in the planning details.
     */
    public List<ServiceVisit> getSolution(PlanningJobCalendar planningJob,
                                       OptaSolution solution, ScoreExplanation<OptaSolution, HardSoftScore> explainer) {
        Map<Object, Indictment<HardSoftScore>> map = explainer != null ? explainer.getIndictmentMap() : Map.of();
        PlanningOperation operation = planningJob.getOperation();
        Map<DayRouteHeader, List<ServiceVisit>> visitsByRoute = planningJob.getVisitsByRoute();
        List<ServiceVisit> originalVisits = visitsByRoute.values().stream()
                .flatMap(Collection::stream)
                .toList();

        Map<String, ServiceVisit> familyHeads = ServiceVisitFamilyUtil.getFamilyHeads(originalVisits);

        ServiceVisitFamilyUtil util = ServiceVisitFamilyUtil.byCachedVisits(originalVisits);

        // Route ids, not header ids, so locked visits are matched on their route regardless of
        // date.
        Set<String> routes = visitsByRoute.keySet().stream()
                .map(DayRouteHeader::getDayRouteHeaderId)
                .map(DayRouteHeaderId::routeId)
                .collect(Collectors.toSet());

        // Locked visits that the job would otherwise plan, on one of the job's routes, are
        // returned unchanged.
        Stream<ServiceVisit> lockedVisits = originalVisits.stream()
                .filter(v -> routes.contains(v.getRouteId()) &&
                             planningJob.planVisit(v, util) &&
                             isLocked(operation, v, util, planningJob::planOnRoute));
                           

        // Each solver route id is split back into its route id and date, and every customer visit
        // on it becomes a new visit built from its family head.
        Stream<ServiceVisit> movedVisits = solution.getRoutes()
                .stream()
                .map(e -> {
                    String route = DayRouteHeader.getComposedIdRouteId(e.getId());
                    LocalDate date = DayRouteHeader.getComposedIdDate(e.getId());
                    return e.getVisits().stream()
                            .filter(OptaVisit::isCustomerVisit)
                            .map(c -> {
                                ServiceVisit familyHead = familyHeads.get(c.getId());
                                // The solver's time is used if the visit was planned, else the
                                // original time, else the family head's time. The duration is
                                // recomputed for the route's date.
                                When w = Optional.ofNullable(c.isPlanned() ? c.getWhen() : c.getOriginalWhen()).orElse(familyHead.when());
                                WhenDate when = new WhenDate(date, new When(w.getFrom(), util.getDuration(familyHead, date)));
                                // Idle segments are joined with "+" to form the delay text.
                                String delay = c.getIdles().stream().map(i->i.toString())
                                        .collect(Collectors.joining("+"));
                                Map<String, String> details =
                                        Map.of("planningDetails", "delay=" + delay +
                                                                  Optional.ofNullable(map.get(c)).map(i -> String.format(" / Score=%d", (int) (i.getScore().softScore() / -1000L))).orElse("") +
                                                                  " / Transport=" + c.getTransport() +
                                                                  " / Idle=" + c.getIdle() +
                                                                  " / Arrival=" + When.toHourString(c.getRoute().isStash() ? c.getOriginalWhen().getFrom() : c.getArrivalTime().intValue()));
                                return CalendarPlanningCommandHandler.createInsertedVisit(familyHead, route, when, details);
                            });
                })
                .flatMap(Function.identity());

        // Locked visits come first, followed by those built from the solution. The two streams are
        // concatenated without deduplication.
        return Stream.concat(lockedVisits, movedVisits)
                .toList();
    }

}
