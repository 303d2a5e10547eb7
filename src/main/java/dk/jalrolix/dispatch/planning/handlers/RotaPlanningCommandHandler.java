/*
 * Plans rota visits across routes with a Timefold-based solver and turns the results into planning
 * suggestions. planVisits builds a job from the command's day-route ids, with each Route mapped to
 * its rota visits. OptaSolverRota then sets up and initialises the problem, and OptaSolverManager
 * solves it. Every solution the manager hands back is turned into a suggestion carrying a
 * formatted score. getOriginal builds a suggestion from the current visits without solving. Static
 * helpers work out allowed time windows and unapproved qualifications, and the insert helpers copy
 * visits onto a target route, adding expectedWhen and originRoute properties.
 */
package dk.jalrolix.dispatch.planning.handlers;

import ai.timefold.solver.core.api.score.HardSoftScore;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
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
import dk.jalrolix.dispatch.planning.impl.PlanningJobRota;
import dk.jalrolix.dispatch.planning.impl.PlanningSuggestionImpl;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.planning.impl.VisitCostFunction;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolverManager;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolverRota;
import dk.jalrolix.dispatch.planning.optaplanner.ScoreExplanation;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaVisitTimeRelationUtil;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.validation.ResourceValidatorHandler;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.rotavisit.RotaVisitValidator;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesUtil;
import dk.jalrolix.dispatch.webservices.utils.RotaVisitJSONUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class RotaPlanningCommandHandler extends AbstractCommandHandler<Route, RotaVisit> {

	/**
	 * Source of the visits on each route, looked up by Route id when a planning job is built; the
	 * same rota is also handed to the superclass.
	 */
	private final Rota rota;
	/**
	 * Builds the solver problem from a job, initialises it with a profile, and maps a solved
	 * OptaSolution back to rota visits.
	 */
	private final OptaSolverRota builder;
	/**
	 * Runs the solving and produces score explanations; a new manager is built for each handler
	 * from the property service.
	 */
	private final OptaSolverManager manager;

	private final CustomerService customerService;

	/**
	 * Kept as a plain resource provider; it is passed to OptaSolverRota.getDays and to the JSON
	 * export.
	 */
	private final ResourceProvider<ServiceAgreement> serviceAgreementService;

	protected final ResourceValidatorHandler<RotaVisit> visitValidator;
	
 	/**
 	 * Takes each family service agreement's first hours entry for the weekday of LocalDate.now(),
 	 * so the result depends on the current date rather than on the visit's own day.
 	 */
 	public static List<When> getAllowedWhen(RotaVisit v, RotaVisitFamilyUtil familyUtil, ValidationService validationService, ResourceProvider<ServiceAgreement> serviceAgreementProvider) {
		List<ServiceAgreement> sas = familyUtil.getServiceAgreements(v, serviceAgreementProvider);
		List<When> whens = sas.stream()
				.map(sa -> sa.getVisitHours().getHours(DayOfWeek.getDayOfWeek(LocalDate.now())))
				.filter(Objects::nonNull).filter(x -> !x.isEmpty()).map(x -> x.get(0)).collect(Collectors.toList());
		// The intersection of all agreement windows is preferred; only when it is null does the
		// covering window take over, and saWhen stays null if both are null.
		When saWhen = Optional.ofNullable(When.intersection(whens)).or(() -> Optional.ofNullable(When.coveringWhen(whens))).orElse(null);

		// Only family members tied to a service agreement count; with none, both allMatch calls
		// below return true for the empty stream.
		var family = familyUtil.streamChildOrAllFamilyMembers(v).filter(vx -> vx.getServiceAgreementId() != null).toList();
		boolean hasViolation = family.stream().allMatch(vx -> PlanningCommandHandler.hasViolation(vx, getViolationProvider(v, validationService), SubType.RotaVisit_OutsideServiceAgreementHours));
		boolean allViolationsApproved = family.stream().allMatch(vx -> PlanningCommandHandler.hasApprovedViolation(vx, getViolationProvider(vx, validationService), SubType.RotaVisit_OutsideServiceAgreementHours));

		List<When> allowed = new LinkedList<>();
		if (saWhen != null)
			allowed.add(saWhen);
		// The visit's own window, extended by 60 on each side, is allowed only when every counted
		// member has an OutsideServiceAgreementHours violation and all of them are approved.
		// When.merge then combines it with any agreement window.
		if (hasViolation && allViolationsApproved)
			allowed.add(When.extend(v.when(), 60, 60));
		return When.merge(allowed);
	}

	@Override
	protected Function<RotaVisit, List<Violation>> getViolationProvider(RotaVisit originalVisit) {
		return getViolationProvider(originalVisit, this.validationService);
	}

	/**
	 * The returned function looks up violations whose source is the RotaVisit with the id of the
	 * visit it is applied to.
	 */
	public static Function<RotaVisit, List<Violation>> getViolationProvider(RotaVisit originalVisit,
			ValidationService validationService) {
		return vx -> validationService.getResourcesBySource(RotaVisit.class, vx.getId());
	}

	/**
	 * Collects the qualifications required by the service agreements of the visit's family,
	 * leaving out members whose Visit_MissingQualification violation is approved. Because the
	 * result is a Set, a qualification needed by several members appears once, and the set is
	 * empty when nothing is needed.
	 */
	public static Set<QualificationReference> getUnApprovedQualifications(RotaVisit v, RotaVisitFamilyUtil familyUtil,
			ValidationService validationService, ResourceProvider<ServiceAgreement> saProvider) {
		Function<RotaVisit, List<Violation>> violationProvider = getViolationProvider(v, validationService);

		var neededQualifications = familyUtil.streamChildOrAllFamilyMembers(v).filter(vx -> Optional
				.ofNullable(vx.getServiceAgreementId()).map(saProvider::getResource).map(QualificationUtil::getQualifications)
				.isPresent())
				.filter(
						vx -> !PlanningCommandHandler.hasApprovedViolation(vx, violationProvider, SubType.Visit_MissingQualification)
				).flatMap(vx -> Optional.ofNullable(vx.getServiceAgreementId())
						.map(saProvider::getResource).map(QualificationUtil::getQualifications)
						.orElse(Set.of()).stream())
				.collect(Collectors.toSet());

		return neededQualifications;
	}

	/**
	 * The time-relation util is created here from the rota and the service agreements and is used
	 * only by the solver builder.
	 */
	public RotaPlanningCommandHandler(Rota rota, ServiceAgreementService serviceAgreementService,
			RouteService routeService, CommandService commandService, PlanningProfileService planningProfileService,
			TransportDayRouteUtil transportUtil, RotaVisitValidator visitValidator,
			GeoDistanceService geoDistanceService, PropertyService propertyService,
			VisitProfileEmployeesUtil visitProfileUtil, ValidationService validationService,
			PlanningOperationService planningOperationService, CustomerService customerService,
			EmployeeService employeeService, ResourceProvider<Location> locationService,
			PlanningUtil planningUtil) {
		super(planningProfileService, planningOperationService, commandService, propertyService, routeService, rota, planningUtil, validationService);
		this.rota = rota;
		this.customerService = customerService;
		this.serviceAgreementService = serviceAgreementService;

		this.manager = new OptaSolverManager(propertyService);
		this.visitValidator = visitValidator;
		RotaVisitTimeRelationUtil timeRelationUtil = new RotaVisitTimeRelationUtil(rota, serviceAgreementService);
		this.builder = new OptaSolverRota(propertyService, transportUtil, customerService, employeeService,
				serviceAgreementService, routeService, visitProfileUtil, timeRelationUtil, locationService, validationService, planningUtil);
	}

	
	/**
	 * Builds the rota job. Each visit-selection check is bound to the command's operation and to
	 * whether the route provider plans on the given day route.
	 */
	protected PlanningJobRota getPlanningJob(Command command, PlanningProfile p) {
		PlanningOperation operation = PlanningDayRouteCommand.getOperation(command,
				this.planningOperationService);
		RouteWhenProvider routeWhenProvider = this.planningUtil.getRouteWhenProvider(command);
		BiPredicate<RotaVisit, ResourceFamilyUtil<RotaVisit>> planVisit = (v, util) -> planVisit(operation, v, util,
				routeWhenProvider::planOnDayRoute);

        // Collecting into a Set means a route named by several day-route ids is planned once, so
        // the toMap below cannot hit a duplicate key.
        Set<Route> routes = PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command).stream().map(id -> this.routeService.getResource(id.routeId())).collect(Collectors.toSet());

		Map<Route, List<RotaVisit>> rotaRoutes = routes.stream().collect(Collectors.toMap(Function.identity(),
				route -> this.rota.getResourcesBySource(Route.class, route.getId())));
		
		PlanningJobRota planningJob = new PlanningJobRota(command, operation, p, rotaRoutes, planVisit,
				routeWhenProvider);
		return planningJob;
	}

	/**
	 * Produces a baseline suggestion from the visits as they stand, without running the solver. It
	 * borrows the properties of the first stored planning profile, so it fails when no profile
	 * exists.
	 */
	@Override
	protected PlanningSuggestion getOriginal(Command command, PlanningProfile pattern) {
		PlanningProfile profile = new PlanningProfile("original", "original",
				this.planningProfileService.getResources().get(0).getProperties(), Version.getNullVersion());
		PlanningJobRota planningJob = getPlanningJob(command, profile);

		var originalVisits = planningJob.getVisitsByRoute().values().stream().flatMap(Collection::stream).toList();
		// Uses the stricter check below, which also drops visits for which OptaSolverRota.getDays
		// returns 0.
		var plannedVisits = originalVisits.stream().filter(v-> planVisit(v, RotaVisitFamilyUtil.byCachedVisits(originalVisits), planningJob::planOnRoute)).toList();

		// No start time or cost is passed, since nothing was solved.
		PlanningSuggestion solution = getPlanningSuggestion(planningJob, plannedVisits, null, null);
		Map<String, String> properties = new HashMap<>(solution.getProperties());
		// The properties are copied into a new map so the command's group ids can be set without
		// changing the original suggestion.
		ResourceGroupUtil.setGroupIds(properties, ResourceGroupUtil.getGroupIds(command));
        return new PlanningSuggestionImpl(solution.getId(), properties, solution.getVersion());
	}

	protected OptaSolution getProblem(PlanningJobRota planningJob) {
		OptaSolution problem = this.builder.setupProblem(planningJob);
		return problem;
	}


	@Override
	protected boolean initialCheck(Command command, PlanningProfile p, Consumer<PlanningSuggestion> consumer) {
		// No pre-check is done for rotas; planning always goes ahead.
		return true;
	}

	@Override
	protected boolean planVisit(PlanningOperation operation, RotaVisit v, ResourceFamilyUtil<RotaVisit> familyUtil, Predicate<DayRouteHeaderId> planOnRoute) {
		// Skips deleted visits, child visits, and visits of internal customers whose route is not
		// being planned. The route id is wrapped in a DayRouteHeaderId with a null second part,
		// because rota visits carry no day.
		return !v.isDeleted() && !ServiceVisitFamilyUtil.isChild(v) && !ignoreInternal(v, id -> planOnRoute.test(new DayRouteHeaderId(id, null)));
	}

	@Override
	protected List<RotaVisit> createRedistributedVisits(PlanningJob<Route, RotaVisit> planningJob,
			Map<DayRouteHeaderId, List<RotaVisit>> redistributedVisitsWithChildren) {
		// Flattens the visits of all routes. Visits for which VisitCostFunction reports an
		// expected time are replaced by a copy without the "expectedWhen" property; all others
		// pass through unchanged.
		List<RotaVisit> allRedistributedVisits = redistributedVisitsWithChildren.values().stream()
				.flatMap(Collection::stream).map(v -> {
					if (VisitCostFunction.getVisitWhenExpected(v) != null) {
						Map<String, String> properties = new TreeMap<>(v.getProperties());
						properties.remove("expectedWhen");
						return RotaVisitFactory.createRotaVisit(v, properties);
					}
					return v;
				}).toList();
		return allRedistributedVisits;
	}

	@Override
	protected List<RotaVisit> doInsertVisit(String routeId, RotaVisit familyHead, When when, List<RotaVisit> visits,
			ExpectedWhenProvider expectedwhen, Map<String, String> details) {
		// Gives every visit the same time window by wrapping it in a constant function.
		return doInsertVisits(routeId, visits, v -> when, expectedwhen, details);
	}
	
	public List<RotaVisit> doInsertVisits(String routeId, List<RotaVisit> visits,
			Function<RotaVisit, When> when, ExpectedWhenProvider expectedwhen, Map<String, String> details) {
		
		return visits.stream().map(
				v -> createInsertedVisit(v, routeId, when.apply(v), expectedwhen, details)
			).collect(Collectors.toList());
	
	}
	
	private RotaVisit createInsertedVisit(RotaVisit v, String routeId, When when,
			ExpectedWhenProvider expectedwhen, Map<String, String> details) {
		// The properties are copied into a TreeMap so the source visit is left as it is; entries
		// in details overwrite any with the same key.
		Map<String, String> properties = new TreeMap<>(v.getProperties());
		properties.putAll(details);
		// An expected time is only filled in when the visit has none, so an earlier value survives
		// repeated insertions.
		if (VisitCostFunction.getVisitWhenExpected(v) == null) {
			VisitCostFunction.setVisitWhenExpected(properties, expectedwhen.apply(v));
		}
		// Records only the first route a visit came from. For example, a visit moved from route A
		// to B gets originRoute=A, and a later move to C keeps A.
		if (!routeId.equals(v.getRoute()) && v.getProperty("originRoute") == null) {
			properties.put("originRoute", v.getRoute());
		}
		
		return createInsertedVisit(v, routeId, when, properties);
	}
	
	public static RotaVisit createInsertedVisit(RotaVisit v, String routeId, When when, Map<String, String> details) {
		return RotaVisitFactory.createRotaVisit(v, routeId, when, details);
	}

	/**
	 * True only for visits of internal customers whose route is not being planned; external visits
	 * are never ignored here.
	 */
	protected boolean ignoreInternal(RotaVisit visit, Predicate<String> planOnRoute) {
		return RotaVisitUtil.getType(visit, customerService) == Customer.Type.Internal
				&& !planOnRoute.test(visit.getRoute());
	}
	
	/**
	 * Unlike the override above, this check tests plain route ids and also excludes visits for
	 * which OptaSolverRota.getDays returns 0.
	 */
	protected boolean planVisit(RotaVisit v, RotaVisitFamilyUtil familyUtil, Predicate<String> planOnRoute) {
		return !v.isDeleted() && !ServiceVisitFamilyUtil.isChild(v)
				&& OptaSolverRota.getDays(v, familyUtil, this.customerService, this.serviceAgreementService, this.routeService) != 0
				&& !ignoreInternal(v, planOnRoute);
	}
	
	protected PlanningSuggestion getPlanningSuggestion(PlanningJobRota planningJob, 
			List<RotaVisit> plannedVisits, Instant started, String cost) {
		return getPlanningSuggestion(planningJob, plannedVisits, started, cost, new HashMap<>());
	}

	private PlanningSuggestion getPlanningSuggestion(PlanningJobRota planningJob, OptaSolution solution,
			Instant start, CommandState commandState) {
		// The explanation is computed before the visits are extracted because the builder needs it
		// to map the solution back.
		ScoreExplanation<OptaSolution, HardSoftScore> explainer = this.manager.getScoreExplaination(solution);
	
		HardSoftScore score = solution.getScore();
		List<RotaVisit> plannedVisits = this.builder.getSolution(planningJob, solution, explainer);

		// Both scores are negated and divided by 1000 with integer division. For example, hard
		// -2500 and soft -12000 give "2 / 12".
		String s = String.format("%d / %d", -score.hardScore() / 1000L, -score.softScore() / 1000L);
		// Adds the command and its current state to the suggestion's properties.
		return addProperties(this.getPlanningSuggestion(planningJob, plannedVisits, start, s), planningJob.getCommand(),
				commandState);
	}

	protected PlanningSuggestion getPlanningSuggestion(PlanningJobRota planningJob, 
			List<RotaVisit> redistributedVisits, Instant started, String cost, Map<String, String> addtionalMeasurements) {
		
		Map<Route, List<RotaVisit>> visitsByRoute = planningJob
				.getVisitsByRoute();
		// Every route of the job is passed on, including routes that received no redistributed
		// visits.
		List<Route> routes = visitsByRoute.keySet().stream().toList();
		return getPlanningSuggestion(planningJob, routes, redistributedVisits, started, cost, addtionalMeasurements);
		
	}

	@Override
	protected JSONObject getResourcesAsJSON(List<RotaVisit> allRedistributedVisits) throws JSONException {
		return new RotaVisitJSONUtil(this.customerService, this.serviceAgreementService).getResourcesAsJSON(allRedistributedVisits);
	}

	@Override
	protected ResourceValidatorHandler<RotaVisit> getValidator() {
		return this.visitValidator;
	}

	@Override
	protected RotaVisitFamilyUtil getFamilyUtil(List<RotaVisit> visits) {
		return RotaVisitFamilyUtil.byCachedVisits(visits);
	}

	@Override
	protected boolean isStash(Route r) {
		// Reads the route again from the route service, so the stored stash flag is used rather
		// than the one on the passed instance.
		return this.routeService.getResource(r.getId()).isStash();
	}

	@Override
	protected DayRouteHeaderId getRouteId(RotaVisit v) {
		// Rota visits belong to a route, not to a day, so the header id is built from the route id
		// alone.
		return new DayRouteHeaderId(v.getRoute());
	}

	@Override
	protected String getVisitPropertyId() {
		// Key returned for the property that holds the rota visits.
		return "rotaVisits";
	}

	@Override
	protected Future<Void> planVisits(Command command, PlanningProfile profile, Consumer<PlanningSuggestion> consumer) {
		// The start time is taken before the job and problem are built, so the reported elapsed
		// time includes setup.
		Instant started = Instant.now();
		var planningJob = getPlanningJob(command, profile);
		OptaSolution problem = getProblem(planningJob);
		builder.initProblem(problem, profile);
		// The returned Future comes from the manager; each solution it delivers is turned into a
		// suggestion and passed to the consumer together with the command state.
		return manager.planVisits(planningJob.getId(), problem, (solution, commandState) -> consumer.accept(getPlanningSuggestion(planningJob, solution, started, commandState)));
	}

}
