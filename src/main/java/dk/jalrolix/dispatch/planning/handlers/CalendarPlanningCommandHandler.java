package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit.Origin;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.TimedResourceComparator;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.planning.impl.ExpectedWhenProvider;
import dk.jalrolix.dispatch.planning.impl.PlanningCommandHandler;
import dk.jalrolix.dispatch.planning.impl.PlanningJob;
import dk.jalrolix.dispatch.planning.impl.PlanningJobCalendar;
import dk.jalrolix.dispatch.planning.impl.PlanningSuggestionImpl;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.planning.impl.VisitCostFunction;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSubRoute;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.validation.ResourceValidatorHandler;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for planning handlers working on the route calendar.
 *
 * The calendar planning handlers take into account both the assigned day
 * routes and the assigned date and time of the given visits.
 */
public abstract class CalendarPlanningCommandHandler extends
		AbstractCommandHandler<DayRouteHeader, ServiceVisit> {

	/**
	 * The route calendar
	 */
	protected final RouteCalendar routeCalendar;
	/**
	 * The transport util that is used when compacting visits
	 */
	protected final TransportDayRouteUtil transportUtil;

	/**
	 * The route service
	 */
	protected final RouteService routeService;

	/**
	 * The day route service
	 */
	protected final DayRouteService dayRouteService;

	/**
	 * The service visit validator handler
	 */
	protected final ResourceValidatorHandler<ServiceVisit> serviceVisitValidator;

	/**
	 * Get the allowed WHEN for a given visit (by extending the original WHEN if
	 * need be) to utilize flexible service agreements.
	 */
	public static List<When> getAllowedWhen(final ServiceVisit v,
			final ServiceVisitFamilyUtil familyUtil,
			final ValidationService validationService,
			final PlanningOperation operation) {
		// ad hoc visits may be placed anywhere in the day
		if (v.isAdHoc()) {
			// Ad hoc visits skip the service agreement and violation checks entirely.
			return List.of(When.ALL_DAY);
		} else {
			final List<When> allowed = new LinkedList<>();
			final When saWhen = familyUtil.getServiceAgreementWhen(v);
			if (saWhen != null) {
				allowed.add(saWhen);
			}

			// an approved violation of the service agreement hours allows the
			// visit's own WHEN to be extended on both sides
			if (hasApprovedViolations(SubType.Visit_OutsideServiceAgreementHours,
					v, validationService, familyUtil)) {
				// For example, a WHEN of 08:00 to 10:00 with 30 minutes would become 07:30 to
				// 10:30, and that window is added alongside the service agreement WHEN.
				final int d = operation.getApprovedWhenExtensionMinutes();
				allowed.add(When.extend(v.when(), d, d));
			}
			// allowed is empty here when there is neither a service agreement WHEN nor an approved
			// extension.
			return When.merge(allowed);
		}
	}

	/**
	 * Test whether the visit and its family members with a service agreement
	 * all have violations of the given sub type and all of them are approved
	 */
	public static boolean hasApprovedViolations(final SubType subType,
			final ServiceVisit visit,
			final ValidationService validationService,
			final ServiceVisitFamilyUtil familyUtil) {
		// check if the visit or its children have a violation
		final List<ServiceVisit> family = familyUtil
				.streamChildOrAllFamilyMembers(visit)
				.filter(vx -> vx.getServiceAgreement() != null).toList();
		// The violation provider is built from the visit passed in, not from each family member,
		// so that visit's owner decides where every member's violations are looked up. allMatch is
		// true on an empty stream, so a family with no service agreement member counts as having
		// approved violations.
		final boolean hasViolation = family.stream().allMatch(v -> PlanningCommandHandler.hasViolation(v, getViolationProvider(
				visit, validationService), subType));
		// If they all have approved violations for that sub type..
		final boolean allViolationsApproved = family.stream().allMatch(
				v -> PlanningCommandHandler.hasApprovedViolation(v, getViolationProvider(
						visit, validationService), subType));
		// Both must hold: every member has a violation of the sub type, and every one of them is
		// approved.
		return hasViolation && allViolationsApproved;
	}

	/**
	 * For a given visit, get the set of qualification of the service agreement
	 * that have NOT been approved for the visit or its children
	 */
	public static Set<QualificationReference> getUnApprovedQualifications(
			final ServiceVisit v, final ServiceVisitFamilyUtil familyUtil,
			final ValidationService validationService) {
		// Built once from v, so every family member is looked up by v's owner (rota visit by
		// origin id, otherwise service visit by id).
		final Function<ServiceVisit, List<Violation>> violationProvider = getViolationProvider(v, validationService);
		// Members whose agreement has no qualifications are filtered out before the flatMap, which
		// calls stream() on them. The set is empty when every member has an approved missing
		// qualification violation.
		final Set<QualificationReference> neededQualifications = familyUtil
				.streamChildOrAllFamilyMembers(v)
				.filter(vx -> vx.getServiceAgreement() != null)
				.filter(vx -> QualificationUtil.getQualifications(vx
						.getServiceAgreement()) != null)
				// only those without an approved missing qualification violation
				.filter(vx -> !PlanningCommandHandler.hasApprovedViolation(vx,
						violationProvider, SubType.Visit_MissingQualification))
				.flatMap(
						vx -> QualificationUtil
								.getQualifications(vx.getServiceAgreement()).stream()).collect(
						Collectors.<QualificationReference> toSet());
		return neededQualifications;
	}

	/**
	 * Get the violation provider for any service visit
	 */
	@Override
	protected Function<ServiceVisit, List<Violation>> getViolationProvider(
			final ServiceVisit originalVisit) {
		return getViolationProvider(originalVisit, validationService);
	}

	/**
	 * Create a violation provider for a given service visit. Violations of
	 * visits owned by the rota are looked up on the rota visit by origin id,
	 * all others on the service visit by id.
	 */
	public static Function<ServiceVisit, List<Violation>> getViolationProvider(
			final ServiceVisit originalVisit,
			final ValidationService validationService) {
		// The owner is read once, when the provider is created, and applies to every visit it is
		// later called with.
		final Origin origin = originalVisit.getCurrentOwner();
		return vx -> {
			final Class<? extends AbstractResource> clazz;
			final String id;
			if (origin == Origin.Rota) {
				clazz = RotaVisit.class;
				id = vx.getOriginId();
			} else {
				clazz = ServiceVisit.class;
				id = vx.getId();
			}
			return validationService.getResourcesBySource(clazz, id);
		};

	}

	/**
	 * Construct a new calendar planning command handler
	 */
	public CalendarPlanningCommandHandler(final Rota rota, final RouteCalendar routeCalendar,
			final RouteService routeService, final DayRouteService dayRouteService,
			final ResourceValidatorHandler<ServiceVisit> serviceVisitValidator,
			final PlanningProfileService planningProfileService,
			final PlanningOperationService planningOperationService,
			final CommandService commandService,
			final TransportDayRouteUtil transportUtil,
			final PropertyService propertyService, final PlanningUtil planningUtil,
			final ValidationService validationService) {
		super(planningProfileService, planningOperationService, commandService,
				propertyService, routeService, rota, planningUtil, validationService);
		this.routeCalendar = routeCalendar;
		this.transportUtil = transportUtil;
		this.routeService = routeService;
		this.dayRouteService = dayRouteService;
		this.serviceVisitValidator = serviceVisitValidator;
	}

	/**
	 * Get the planning job
	 *
	 */
	protected PlanningJobCalendar getPlanningJob(final Command command, final PlanningProfile p) {
		final RouteWhenProvider routeWhenProvider = planningUtil.getRouteWhenProvider(command);
		// Collectors.groupingBy below throws on a null key, so every personal visit needs a day
		// route header id. Personal visits on routes outside this set are dropped. toMap throws
		// IllegalStateException if two ids resolve to equal headers.
		final Set<DayRouteHeaderId> routeIds = PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command);
		// personal visits of the command, grouped by day route
		Map<DayRouteHeaderId, List<ServiceVisit>> personalVisits = planningUtil
				.getPersonalVisits(command).stream().collect(
						Collectors.groupingBy(ServiceVisit::getDayRouteHeaderId));
		// map each day route header to its visits plus its personal visits
		final Map<DayRouteHeader, List<ServiceVisit>> visitsByRoute = routeIds.stream()
				.map(routeId -> routeCalendar.getDayRoute(routeId, TentativeFilter.include))
				.collect(Collectors.<DayRoute, DayRouteHeader, List<ServiceVisit>> toMap(
						DayRoute::getDayRouteHeader,
						dr -> Stream.concat(dr.getVisits().stream(), personalVisits
								.getOrDefault(dr.getDayRouteHeaderId(), List.of()).stream())
								.toList()));
		final PlanningOperation operation = PlanningDayRouteCommand.getOperation(command,
				planningOperationService);
		// Binds the operation and the route filter, so the job can decide per visit with only the
		// visit and a family util.
		final BiPredicate<ServiceVisit, ResourceFamilyUtil<ServiceVisit>> planVisit = (
				v, util) -> planVisit(operation, v, util, routeWhenProvider::planOnDayRoute);
		final PlanningJobCalendar planningJob = new PlanningJobCalendar(command, operation, p,
				visitsByRoute, planVisit, routeWhenProvider);
		return planningJob;
	}

	/**
	 * Run checks for calendar planning
	 */
	@Override
	protected boolean initialCheck(final Command command, final PlanningProfile p,
			final Consumer<PlanningSuggestion> consumer) {
		final PlanningJob<DayRouteHeader, ServiceVisit> planningJob = getPlanningJob(command,
				p);
		return new PlanningCheck(routeCalendar, validationService, routeService).checkVisits(
				planningJob, consumer, this);
	}

	/**
	 * Get a suggestion describing the current, unchanged plan
	 */
	@Override
	protected PlanningSuggestion getOriginal(final Command command, final PlanningProfile pattern) {
		// Takes its properties from the first profile in the service, so that service must hold at
		// least one resource, and it must be a PlanningProfile.
		final PlanningProfile profile = new PlanningProfile("original", "original",
				this.planningProfileService.getResources().get(0).getProperties(),
				Version.getNullVersion());
		final PlanningJobCalendar planningJob = getPlanningJob(command, profile);
		final List<ServiceVisit> originalVisits = planningJob.getVisitsByRoute().values()
				.stream().flatMap(Collection::stream).toList();
		// the visits the operation would plan
		final List<ServiceVisit> plannedVisits = originalVisits
				.stream().filter(v -> planVisit(planningJob.getOperation(), v,
						ServiceVisitFamilyUtil.byCachedVisits(originalVisits),
						planningJob::planOnRoute))
				.toList();
		// No start time or cost, since nothing was optimized.
		final PlanningSuggestion solution = getPlanningSuggestion(planningJob, plannedVisits,
				null, null);
		final Map<String, String> properties = new HashMap<>(solution.getProperties());
		// The command's group ids are copied into the suggestion's properties.
		ResourceGroupUtil.setGroupIds(properties, ResourceGroupUtil.getGroupIds(command));
		return new PlanningSuggestionImpl(solution.getId(), properties, solution.getVersion());
	}

	/**
	 * Helper method to get the planning suggestion
	 */
	protected PlanningSuggestion getPlanningSuggestion(
			final PlanningJob<DayRouteHeader, ServiceVisit> planningJob,
			final List<ServiceVisit> redistributedVisits, final Instant started,
			final String cost) {
		return getPlanningSuggestion(planningJob, redistributedVisits, started, cost,
				new HashMap<>());
	}

	/**
	 * Create the redistributed visits, compacting them per day route if the
	 * operation asks for it and removing the expected WHEN
	 */
	@Override
	protected List<ServiceVisit> createRedistributedVisits(
			final PlanningJob<DayRouteHeader, ServiceVisit> planningJob,
			final Map<DayRouteHeaderId, List<ServiceVisit>> redistributedVisitsWithChildren) {
		if (planningJob.getOperation().compactVisits()) {
			// Headers are looked up once per route before replaceAll. Forcing means a failed
			// compaction falls back to insertion, so no route's list becomes null.
			final Map<DayRouteHeaderId, DayRouteHeader> map = redistributedVisitsWithChildren
					.keySet()
					.stream()
					.collect(Collectors.toMap(Function.identity(),
							dayRouteService::getDayRouteHeader));
			redistributedVisitsWithChildren.replaceAll(
					(route, visits) ->
			this.doCompactVisits(
					planningJob, 
					map.get(route),
					visits,
							true));
		}
		final List<ServiceVisit> allRedistributedVisits = redistributedVisitsWithChildren
				.values().stream().flatMap(Collection::stream)
				.map(v -> {
					// Visits without an expected WHEN are passed through as they are, keeping
					// their current owner.
					if (VisitCostFunction.getVisitWhenExpected(v) == null) {
						return v;
					} else {
						// A copy, so the original visit's properties are not changed when the key
						// is removed.
						final Map<String, String> properties = new TreeMap<>(v.getProperties());
						properties.remove("expectedWhen");
						// external visits stay external, all others become calendar visits
						final Origin origin = v.getCurrentOwner() == Origin.External ? Origin.External
								: Origin.Calendar;
						return ServiceVisitFactory.createServiceVisit(origin, v, properties);
					}
				})
				.toList();
		return allRedistributedVisits;
	}

	/**
	 * Test whether the operation specifies that we should plan the visit
	 */
	@Override
	protected boolean planVisit(final PlanningOperation operation, final ServiceVisit v,
			final ResourceFamilyUtil<ServiceVisit> familyUtil,
			final Predicate<DayRouteHeaderId> planOnRoute) {
		return PlanningUtil.shouldPlanVisit(operation, v, (ServiceVisitFamilyUtil) familyUtil,
				planOnRoute);
	}

	/**
	 * Convert resources to JSON
	 */
	@Override
	protected JSONObject getResourcesAsJSON(final List<ServiceVisit> allRedistributedVisits)
			throws JSONException {
		return new ServiceVisitJSONUtil(null, null).getResourcesAsJSON(allRedistributedVisits);
	}

	/**
	 * Get the validator for the handler
	 *
	 */
	@Override
	protected ResourceValidatorHandler<ServiceVisit> getValidator() {
		return serviceVisitValidator;
	}

	/**
	 * Create a new service visit family util
	 *
	 */
	@Override
	protected ServiceVisitFamilyUtil getFamilyUtil(final List<ServiceVisit> visits) {
		return ServiceVisitFamilyUtil.byCachedVisits(visits);
	}

	/**
	 * Test whether route is a stash route or not
	 *
	 */
	@Override
	protected boolean isStash(final DayRouteHeader r) {
		return routeService.getResource(r.getRouteId()).isStash();
	}

	/**
	 * Get the route id of the visit
	 *
	 */
	@Override
	protected DayRouteHeaderId getRouteId(final ServiceVisit v) {
		return v.getDayRouteHeaderId();
	}

	@Override
	protected String getVisitPropertyId() {
		return "calendarVisits";
	}


	/**
	 * Helper method to get the planning suggestion
	 */
	protected PlanningSuggestion getPlanningSuggestion(
			final PlanningJob<DayRouteHeader, ServiceVisit> planningJob,
			final List<ServiceVisit> redistributedVisits, final Instant started,
			final String cost, final Map<String, String> addtionalMeasurements) {
		final Map<DayRouteHeader, List<ServiceVisit>> visitsByRoute = planningJob
				.getVisitsByRoute();
		final List<DayRouteHeader> routes = visitsByRoute.keySet().stream().toList();
		return getPlanningSuggestion(planningJob, routes, redistributedVisits, started, cost,
				addtionalMeasurements);
	}

	/**
	 * Set expected WHEN. If already set then return set value
	 */
	protected static List<ServiceVisit> setExpectedWhen(List<ServiceVisit> visits) {
		// Every visit is rebuilt, even when its expected WHEN is already set, so all come back
		// owned by Calendar unless External. An existing expected WHEN is never overwritten.
		return visits.stream().map(v -> {
						final Map<String, String> properties = new TreeMap<>(v.getProperties());
						final Origin origin = v.getCurrentOwner() == Origin.External ? Origin.External
								: Origin.Calendar;
						if (VisitCostFunction.getVisitWhenExpected(v) == null) {
							VisitCostFunction.setVisitWhenExpected(properties, v.when());
						}
						return ServiceVisitFactory.createServiceVisit(origin, v, properties);
					})
					.toList();
	}

	/**
	 * Compact the visits of a day route
	 */
	public List<ServiceVisit> doCompactVisits(final PlanningJob<DayRouteHeader, ServiceVisit> planningJob,
			final DayRouteHeader dr, final List<ServiceVisit> allVisits, final boolean force) {
		// The optimizer cost is discarded.
		return doCompactVisits(planningJob, dr, allVisits, force, x -> {
		});
	}

	/**
	 * Compact the visits of a day route. The cost of the optimizer is passed to
	 * minCost. If no compacted solution is found and force is set, the visits
	 * are inserted at their current times instead.
	 */
	public List<ServiceVisit> doCompactVisits(final PlanningJob<DayRouteHeader, ServiceVisit> planningJob,
			final DayRouteHeader dr, final List<ServiceVisit> allVisits, final boolean force,
			final Consumer<Double> minCost) {
		// The family util covers all visits of the route, including those that will not be
		// planned.
		final ServiceVisitFamilyUtil familyUtil = ServiceVisitFamilyUtil
				.byCachedVisits(allVisits);
		// the visits to plan, in time order
		final List<ServiceVisit> visits = allVisits
				.stream()
				.sorted(new TimedResourceComparator(allVisits))
				.filter(v -> planningJob.planVisit(v, familyUtil))
				.collect(Collectors.toList());
		// Shadows the field: this instance is bound to the day route and all of its visits,
		// planned or not.
		final TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(dr, allVisits);
		final VisitCostFunction visitCost = VisitCostFunction.getCostFunction(planningJob.getProfile(),
				familyUtil);
	
		// Only the sub routes and route dividers of this day route are used; either is empty when
		// the route has none.
		final List<OptaSubRoute> subRoutes = PlanningUtil.mergeSubRoutesWithRouteDividers(
				(List) PlanningUtil
						.getSubRoutes(planningJob, transportUtil)
						.getOrDefault(dr.getDayRouteHeaderId(), List.of()),
				(List) PlanningUtil.getRouteDividers(planningJob).getOrDefault(dr.getDayRouteHeaderId(), List.of()), 1L);
		final CompactVisitsOptimizer optimizer = new CompactVisitsOptimizer(dr.getRouteId(),
				transportUtil, visitCost, planningJob);
		// A null result means the optimizer found no compacted solution.
		List<ServiceVisit> compactedVisits =  optimizer.doCompactVisits(visits, subRoutes);
		// The cost is reported even when no solution was found.
		minCost.accept(optimizer.getCost());
		// Without force, null is returned to the caller. With force, only the filtered visits are
		// inserted, at their current WHEN.
		if (compactedVisits == null && force) {
			compactedVisits = doInsertVisits(dr.getRouteId(), visits,
					ServiceVisit::when, 
					planningUtil.getExpectedWhenProvider(),
					Map.of());
		}
		return compactedVisits;
	}
	
	/**
	 * Insert the visits on the route at the date of the family head and the given WHEN
	 */
	@Override
	protected List<ServiceVisit> doInsertVisit(String routeId, ServiceVisit familyHead, When when,
				List<ServiceVisit> visits, ExpectedWhenProvider expectedwhen, Map<String, String> details) {
		// Every visit gets the family head's date and the same WHEN.
		WhenDate whenDate = new WhenDate(familyHead.getDate(), when);
		return doInsertVisits(routeId, visits, v -> whenDate, expectedwhen, details);
	}

	public static List<ServiceVisit> doInsertVisits(final String routeId, final List<ServiceVisit> visits,
			final Function<ServiceVisit, WhenDate> when, final ExpectedWhenProvider expectedwhen,
			final Map<String, String> details) {
		// ///////////////////////////////////////////////////////////////////////////////////////////////
		// /
		// create inserted visits (copies)
		// ///////////////////////////////////////////////////////////////////////////////////////////////
		return visits.stream().map(v -> createInsertedVisit(v, routeId, when.apply(v),
				expectedwhen, details)).collect(Collectors.toList());
	}

	private static ServiceVisit createInsertedVisit(ServiceVisit v,
							String routeId,
							WhenDate when,
							ExpectedWhenProvider expectedwhen,
							Map<String, String> details) {
		final Map<String, String> properties = new TreeMap<>(v.getProperties());
		// details override the visit's properties, but the state put below always comes from the
		// visit itself, so details cannot change it.
		properties.putAll(details);
		// keep the visit's own state
		properties.put("state", v.getProperty("state"));
		// remember the original route when the visit moves to another route
		if (!routeId.equals(v.getRouteId()) && v.getProperty("originRoute") == null) {
			properties.put("originRoute", v.getRouteId());
		}
		// An existing expected WHEN is kept, so the first recorded one survives repeated
		// insertions.
		if (VisitCostFunction.getVisitWhenExpected(v) == null) {
			VisitCostFunction.setVisitWhenExpected(properties, expectedwhen.apply(v));
		}
		// create inserted visit (copy)
		return createInsertedVisit(v, routeId, when, properties);
	}
	
	public static ServiceVisit createInsertedVisit(ServiceVisit v,
			String routeId,
			WhenDate when,
			Map<String, String> details) {
		// create inserted visit (copy)
		final Origin origin = v.getCurrentOwner() == Origin.External ? Origin.External
				: Origin.Calendar;
		return ServiceVisitFactory.createServiceVisit(origin, v, routeId, when, details, v.getVersion());
	}
}
