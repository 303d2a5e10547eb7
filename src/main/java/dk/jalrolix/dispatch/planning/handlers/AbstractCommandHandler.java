/*
 * Runs a planning command by computing one suggestion per active planning profile in parallel and
 * writing all suggestions as one JSON object into the command's "result" property. handle seeds a
 * suggestion map with stored suggestions, an "original" entry and empty pending placeholders,
 * writes that initial result, then submits each requested or pending profile to a pooled executor
 * through the subclass's planVisits. Every solution passes through a per-profile consumer that,
 * while holding the lock on the shared suggestions map, bumps the suggestion's version and
 * rewrites the whole result. getPlanningSuggestion turns redistributed visits into a suggestion
 * carrying visit JSON, violations, statistics and enabled planning measures. The thread pool is
 * rebuilt from the "concurrentProfiles" feature parameter.
 */
package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningOperationUtil;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.impl.ExpectedWhenProvider;
import dk.jalrolix.dispatch.planning.impl.PlanningCommandHandler;
import dk.jalrolix.dispatch.planning.impl.PlanningJob;
import dk.jalrolix.dispatch.planning.impl.PlanningSuggestionImpl;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.planning.measures.PlanningMeasure;
import dk.jalrolix.dispatch.planning.web.PlanningSuggestionJSONUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.VisitFamilyUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.validation.ResourceValidatorHandler;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationFactory;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.TimedResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.webservices.utils.ViolationJSONUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @param <R> the type of route to plan on
 * @param <V> the type of visits to plan
 *            Handles planning commands. These commands may utilise different algorithms and different experiments. These
 *            are defined through the PlanningProfile class which defines calculation algorithms and properties.
 */
public abstract class AbstractCommandHandler<R extends AbstractResource, V extends TimedResource>
		implements PlanningCommandHandler<R, V> {
	/**
	 * The logger is named after the runtime subclass, not this abstract class.
	 */
	protected final Logger log = Logger.getLogger(getClass().getName());
	protected final CommandService commandService;
	protected final PlanningSuggestionJSONUtil jsonUtil;
	protected final PlanningProfileService planningProfileService;
	protected final PlanningOperationService planningOperationService;
	protected final ValidationService validationService;
	protected final RouteService routeService;
	private final Rota rota;
	/**
	 * Replaced by the concurrentProfiles callback, which calls shutdownNow on the previous pool
	 * and so interrupts its running profile jobs.
	 */
	private ExecutorService executorService;
	private final PropertySetValueMonitor<Integer> concurrentJobs;
	/**
	 * Suffix for pool names, incremented per rebuild: the first pool is "planningProfilesPool1",
	 * the next "planningProfilesPool2".
	 */
	private int pool = 1;
	protected final FeatureConfigurationMonitor featureMonitor;
	protected final Function<Command, RouteWhenProvider> routeWhenProvider;
	protected final PlanningUtil planningUtil;
	/**
	 * Insertion order decides the order in which measures are calculated; re-adding an existing id
	 * replaces the measure but keeps its first position.
	 */
	protected final Map<String, PlanningMeasure<R, V>> planningMeasures = new LinkedHashMap<>();

	public AbstractCommandHandler(PlanningProfileService profileService, PlanningOperationService planningOpService,
			CommandService cs, PropertyService ps, RouteService routeService, Rota rota, PlanningUtil planningUtil,
			ValidationService validationService) {
		jsonUtil = new PlanningSuggestionJSONUtil();
		planningProfileService = profileService;
		planningOperationService = planningOpService;
		commandService = cs;
		this.routeService = routeService;
		this.rota = rota;
		featureMonitor = DecisionSupportFeature.getFeatureConfigurationMonitor(ps);
		// The provider is resolved per command by the planning util.
		this.routeWhenProvider = planningUtil::getRouteWhenProvider;
		this.planningUtil = planningUtil;
		this.validationService = validationService;
		
		// Default of two concurrent profile jobs when the feature parameter is not set.
		concurrentJobs = featureMonitor.getIntegerParameterMonitor("concurrentProfiles", 2);
		concurrentJobs.setAndFireCallback(threads -> {
			if (executorService != null) {
				executorService.shutdownNow();
			}
			// A thread count of zero or less creates no new pool, so the field keeps the pool that
			// was just shut down.
			if (threads > 0) {
				executorService = TenantExecutors.newFixedThreadPool(commandService.getTenantId(), threads,
						"planningProfilesPool" + pool++);
			}

		});
		
	}
	
	@Override
	public void addPlanningMeasure(String planningMeasureId, PlanningMeasure<R, V> planningMeasure) {
		// The id becomes the property key under which getPlanningSuggestion stores the measure's
		// value.
		planningMeasures.put(planningMeasureId, planningMeasure);
	}

	@Override
	public void shutdown() {
	}

	/**
	 * Writes the placeholder result and the Initiated state in one property update; any failure is
	 * only logged, so planning goes on without the initial result.
	 */
	private void setInitialResult(Command command, Map<String, PlanningSuggestion> suggestions) {
		try {
			JSONObject emptySuggestionsAsJson = jsonUtil.getResourcesAsJSON(suggestions.values());
			// The command is re-read so the version modifier is built against its current version.
			Command c = commandService.getResource(command.getId());
			Map<String, String> properties = new TreeMap<>();
			properties.put("result", emptySuggestionsAsJson.toString());
			properties.put("state", CommandState.Initiated.name());
			commandService.addResourceProperties(command.getId(), properties,
					commandService.getVersionModifierFactory().getVersionModifier(c, Version.Users.service));

		} catch (Exception e) {
			log.log(Level.WARNING, "Command could not set initial result, type" + command.getType() + ", id="
					+ command.getId(), e);
		}
	}

	@Override
	public void handle(Command command) {

		// Starts empty so the interrupt handler can cancel futures even if interruption happens
		// before any job is submitted.
		List<Future<Void>> futures = List.of();
		// Duration is in seconds; it is read outside the try, so a failure here escapes handle
		// without marking the command Failed.
		int duration = PlanningOperation.getDuration(command, planningOperationService);

		try {

			// Stored suggestions keyed by id and copied into a mutable map; duplicate ids make
			// toMap throw, which ends in the generic catch and marks the command Failed.
			Map<String, PlanningSuggestion> suggestions = new HashMap<>(PlanningSuggestion.getPlanningSuggestions(
					command, jsonUtil).stream().collect(Collectors.toMap(AbstractResource::getId, Function.identity())));

			// The "original" entry is built from the first profile only when no stored suggestion
			// has that id, so a rerun keeps the existing one.
			planningProfileService.getResources().stream().findFirst().ifPresent(p -> {
				suggestions.computeIfAbsent("original",
						(id) -> addProperties(getOriginal(command, p), command, CommandState.Completed));
			});

			PlanningOperation operation = PlanningOperation.getOperation(command, planningOperationService);

			// Profile references of the operation are resolved and inactive profiles dropped,
			// keeping the operation's order.
			List<PlanningProfile> profiles = PlanningOperationUtil.getPlanningProfiles(operation).stream()
					.map(rr -> planningProfileService.getResource(rr.getReferenceId()))
					.filter(ActiveResource::isActive).toList();

			// Profiles without a stored suggestion get a Pending placeholder; existing entries
			// keep their state, which the filter below reads.
			profiles.forEach(p -> {
				suggestions.computeIfAbsent(p.getId(),
						(id) -> addProperties(getEmptyPlanningSuggestion(command, p), command, CommandState.Pending));
			});

			setInitialResult(command, suggestions);

			// After the loop above every active profile has an entry, so get never returns null
			// here; only requested or pending profiles are computed again.
			futures = profiles.stream()
					.filter(profile -> suggestions.get(profile.getId()).isRequested()
							|| suggestions.get(profile.getId()).isPending())
					.map(p -> {

						// A solver may call this consumer several times for one profile, from pool
						// threads running concurrently with other profiles.
						Consumer<PlanningSuggestion> consumer = solution -> {

							try {

								// store the new solution and write all results to the command
								synchronized (suggestions) {
									// Copies the solution's properties and stamps the command's
									// group ids on them.
									Map<String, String> properties = new HashMap<>(solution.getProperties());

									ResourceGroupUtil.setGroupIds(properties, ResourceGroupUtil.getGroupIds(command));
									// The previous version is looked up by the solution's id and
									// the new one stored under the profile id; e.g. version 3
									// becomes version 4, with the previous editor kept.
									Version v = Optional.ofNullable(suggestions.get(solution.getId()))
											.map(PlanningSuggestion::getVersion).orElse(Version.getNullVersion());
									suggestions.put(p.getId(),
											new PlanningSuggestionImpl(solution.getId(), properties,
													new Version(v.getId() + 1, new Date(), v.getEditor(),
															Version.State.Modified, false)));

									// The whole map is serialized each time, so "result" always
									// lists every profile's latest suggestion.
									JSONObject suggestionsAsJson = jsonUtil.getResourcesAsJSON(suggestions.values());
									Command c = commandService.getResource(command.getId());
									VersionModifier vm = commandService.getVersionModifierFactory()
											.getVersionModifier(c, Version.Users.service);
									// Makes a version conflict throw, so it reaches the rethrow
									// below instead of being swallowed.
									vm.setPropagateException(true);
									commandService.setResourceProperty(command.getId(), "result",
											suggestionsAsJson.toString(), vm);
								}

							} catch (VersionException ex) {
								// A version conflict goes back to whoever called the consumer; all
								// other failures are only logged so the solver keeps running.
								throw ex;
							} catch (Exception ex) {
								log.log(Level.WARNING, "planning command could not be updated", ex);
							}
						};

						// When the check runs and returns false, no job is submitted and an
						// already completed future stands in for this profile.
						if (!operation.skipInitialCheck()) {
							if (!initialCheck(command, p, consumer)) {
								return CompletableFuture.completedFuture((Void) null);
							}
						}

						// Each job waits for its solver at most duration plus one second, e.g. 31
						// s for a 30 s operation, then cancels it with interruption; an execution
						// failure is not caught here and surfaces from f.get below.
						Future<Void> f1 = executorService.submit(() -> {
							Future<Void> ff = null;

							try {
								ff = planVisits(command, p, consumer);
								ff.get(duration + 1, TimeUnit.SECONDS);
							} catch (TimeoutException | InterruptedException ex) {
								ff.cancel(true);
							}

							return null;
						});
						return f1;

					}).toList();

			// wait for all profile calculations have finished.
			for (Future<?> f : futures) {
				// Waits for jobs in order; a failed job raises ExecutionException, handled by the
				// generic catch.
				f.get();
			}

			// A solver cancelled on its time limit still hands its final solution to the consumer,
			// which may write the result between the read and the write below; as the solver
			// manager does for that consumer, the write is retried once on a version conflict.
			try {
				// setCompleted re-reads the command each call, so the retry uses the version
				// written by the consumer.
				setCompleted(command.getId());
			} catch (VersionException ex) {
				setCompleted(command.getId());
			}

			log.log(Level.INFO, "Command completed, type" + command.getType() + ", id=" + command.getId());

		} catch (InterruptedException e) {
			// Reached when the handling thread is interrupted while waiting on the jobs.
			Command c = commandService.getResource(command.getId());

			// if not already, set state to cancelled.
			if (c.getState() != CommandState.Cancelled) {
				// The severe log is skipped when the pool has been shut down, as happens when the
				// pool is rebuilt.
				if (!executorService.isShutdown()) {
					log.log(Level.SEVERE, "Command cancelled, type" + command.getType() + ", id=" + command.getId(), e);
				}
				commandService.setResourceProperty(command.getId(), "state", CommandState.Cancelled.name(),
						commandService.getVersionModifierFactory().getVersionModifier(c, Version.Users.service));
			}
			// Interrupts every submitted job so solvers stop with the cancelled command.
			futures.forEach(f -> {
				f.cancel(true);
			});
		} catch (Exception e) {
			// Covers job failures, a second version conflict on completion and any other error;
			// the command is marked Failed.
			Command c = commandService.getResource(command.getId());

			commandService.setResourceProperty(command.getId(), "state", CommandState.Failed.name(),
					commandService.getVersionModifierFactory().getVersionModifier(c, Version.Users.service));
			log.log(Level.SEVERE, "Command failed, type" + command.getType() + ", id=" + command.getId(), e);
		}

	}


	protected abstract PlanningSuggestion getOriginal(Command command, PlanningProfile p);

	protected abstract boolean initialCheck(Command command, PlanningProfile p, Consumer<PlanningSuggestion> consumer);

	protected abstract Future<Void> planVisits(Command command, PlanningProfile p,
			Consumer<PlanningSuggestion> consumer);

	/**
	 * Placeholder with zeroed statistics, "n=0/0, time=0, time/n=0.00", and the null version.
	 */
	protected PlanningSuggestion getEmptyPlanningSuggestion(Command command, PlanningProfile profile) {

		String stats = String.format(Locale.UK, "n=%d/%d, time=%d, time/n=%.2f", 0, 0, 0, 0d);

		Map<String, String> properties = new TreeMap<>();
		properties.put("profile", profile.getId());
		properties.put("calculationStats", stats);
		PlanningSuggestion suggestion = new PlanningSuggestionImpl(profile.getId(), properties, Version.getNullVersion());
		return suggestion;

	}

	
	/**
	 * Returns a new suggestion with the command id, group ids and the given state, keeping the
	 * input's id and version.
	 */
	protected PlanningSuggestion addProperties(PlanningSuggestion solution, Command command,
			CommandState state) {
		Map<String, String> properties = new HashMap<>(solution.getProperties());

		ResourceGroupUtil.setGroupIds(properties, ResourceGroupUtil.getGroupIds(command));
		properties.put("commandId", command.getId());
		properties.put("state", state.name());
		return new PlanningSuggestionImpl(solution.getId(), properties, solution.getVersion());
	}
	
	/**
	 * Supplies, for a family head, the violations used to decide whether a member's violation was
	 * approved.
	 */
	protected abstract Function<V, List<Violation>> getViolationProvider(V visit); 

	/**
	 * This method is invoked to check if a visit needs planning or not. By not planning here, it is assumed that it is
	 * assigned to a route (possibly the stash).
	 * 
	 * @return true if the visit is to be planned, false if it is ignored.
	 */
	protected abstract boolean planVisit(PlanningOperation operation, V visit, ResourceFamilyUtil<V> familyUtil,
			Predicate<DayRouteHeaderId> fireCallback);

	protected abstract VisitFamilyUtil<V> getFamilyUtil(List<V> visits);

	protected abstract JSONObject getResourcesAsJSON(List<V> visits) throws JSONException;

	protected abstract ResourceValidatorHandler<V> getValidator();
	
	protected abstract boolean isStash(R route);

	protected abstract DayRouteHeaderId getRouteId(V r);

	protected abstract String getVisitPropertyId();

	protected abstract List<V> createRedistributedVisits(PlanningJob<R, V> planningJob,
			Map<DayRouteHeaderId, List<V>> visitsByRoute);

	protected abstract List<V> doInsertVisit(String planVisitId, V v, When when, List<V> routeVisits,
			ExpectedWhenProvider expectedWhenProvider, Map<String, String> providedDetails);

	/**
	 * Builds a finished suggestion: rebuilds families around redistributed heads, counts planned
	 * visits, validates, serializes and runs enabled planning measures.
	 */
	protected PlanningSuggestion getPlanningSuggestion(PlanningJob<R, V> planningJob, Collection<R> routes,
			List<V> redistributedVisits, Instant started, String cost, Map<String, String> addtionalMeasurements) {

		Command command = planningJob.getCommand();
		PlanningProfile profile = planningJob.getProfile();
		// All original visits across every route, flattened into one list.
		List<V> originalVisits = planningJob.getVisitsByRoute().values().stream().flatMap(Collection::stream).toList();
		// Special instructions for this planning operation.
		PlanningOperation operation = planningJob.getOperation();

		// The original visits grouped by family.
		Map<String, List<V>> originalVisitsByFamily = ResourceFamilyUtil.getResourcesByFamily(originalVisits);
		// Used for the family head's recalculated duration below.
		VisitFamilyUtil<V> util = getFamilyUtil(originalVisits);

		// The redistributed visits, including their children, by route.
		Map<DayRouteHeaderId, List<V>> redistributedVisitsWithChildren = new HashMap<>();
		
		// Heads keyed by id so the redistributed head matching a top-level visit can be found.
		Map<String, V> redistributedFamilyHeads = ResourceFamilyUtil.getFamilyHeads(redistributedVisits);

		// Children are skipped here; they are re-added below through their head.
		redistributedVisits.stream().filter(v -> !ResourceFamilyUtil.isChild(v)).forEach(c -> {
			DayRouteHeaderId route = getRouteId(c);
			List<V> target = redistributedVisitsWithChildren.computeIfAbsent(route, x -> new LinkedList<>());

			// Family members from the original allocation, looked up by the redistributed visit's
			// id.
			List<V> children = originalVisitsByFamily.get(c.getId());

			if (children == null || children.isEmpty()) {
				target.add(c);
			} else {
				// Family heads are inserted together with the original family members.
				When w = c.when();
				// A head without a time gets its original family members added unchanged.
				if (w != null) {
					V familyHead = redistributedFamilyHeads.get(c.getId());

					Map<String, String> details = new HashMap<>();
					details.put("planningDetails", c.getProperty("planningDetails"));
					details.put("deviations", c.getProperty("deviations"));
					
					//Duration may have changed, so let's calculate a new when with an updated duration.
					When when = new When(w.getFrom(), util.getDuration(familyHead));
					// Inserts the head with the new time into the route as the start of its
					// family, together with the original members, passing planning details and
					// deviations along.
					List<V> processedFamily = doInsertVisit(route.routeId(), familyHead, when, children,
							getExpectedWhenProvider(), details);
					target.addAll(processedFamily);

				} else {
					target.addAll(children);
				}
			}
		});

		// The subclass merges the per-route lists into the complete new allocation.
		List<V> allRedistributedVisits = createRedistributedVisits(planningJob, redistributedVisitsWithChildren);


		
		// Counts visits that need planning; the callback always returns true, so no route is
		// excluded here.
		long countOriginal = originalVisits.stream()
				.filter((v) -> planVisit(operation, v, getFamilyUtil(originalVisits), x -> true))
				.count();
		long countPlanned = redistributedVisits.stream()
				.filter((v) -> planVisit(operation, v, getFamilyUtil(redistributedVisits), x -> true))
				.count();

		// index the new allocation by id.
		Map<String, V> allRedistributedVisitsMap = allRedistributedVisits.stream()
				.collect(Collectors.toMap(AbstractResource::getId, Function.identity()));

		// Elapsed milliseconds since start, or 0 when no start time is given.
		long t = started == null ? 0 : started.until(Instant.now(), ChronoUnit.MILLIS);
		// E.g. 40 planned of 50 original in 1200 ms gives "n=40/50, time=1200, time/n=30.00".
		String stats = String.format(Locale.UK, "n=%d/%d, time=%d, time/n=%.2f", countPlanned, countOriginal, t,
				t / (float) countPlanned);

		// Violations are only computed for visits whose head existed in the original allocation.
		Map<String, V> originalFamilyHeads = ResourceFamilyUtil.getFamilyHeads(originalVisits);
		
		// The validator then sees uncommitted visits by id through the redistributed map.
		ResourceValidatorHandler<V> serviceVisitValidator = getValidator();
		// Lets the validator find the visits that are not committed yet.
		serviceVisitValidator.setAdditionalResourceProvider(allRedistributedVisitsMap::get);
		
		//Note, calculate violations and then accept them checking the original.
		List<Violation> violations = allRedistributedVisits.stream()
				.filter((v)-> !ResourceFamilyUtil.isParent(v))
				.filter((v)-> originalFamilyHeads.get(ResourceFamilyUtil.getHeadOfFamilyId(v)) != null)
				.map((v) -> {
					// The original head's provider decides whether a violation of this subtype was
					// approved before.
					V head = originalFamilyHeads.get(ResourceFamilyUtil.getHeadOfFamilyId(v));
					return serviceVisitValidator.calculateStatusOfResource(v).stream()
					.map((vio) -> {
						if (PlanningCommandHandler.hasApprovedViolation(v, getViolationProvider(head), vio.getSubType())) {
							// Approved violations are kept but with Accepted state, so they stay
							// in the output.
							return ViolationFactory.changeState(vio, ViolationState.Accepted);
						} else {
							return vio;
						}
					});
				})
				.flatMap(java.util.function.Function.identity())
				.collect(Collectors.toList());

		// Store it as json
		Map<String, String> properties = new TreeMap<>();

		try {
			// If serialization fails, the properties put before the failure are kept and the rest
			// are missing.
			JSONObject visitsAsJson = getResourcesAsJSON(allRedistributedVisits);
			
			JSONObject violationsAsJson = new ViolationJSONUtil().getResourcesAsJSON(violations);

			properties.put(getVisitPropertyId(), visitsAsJson.toString());
			properties.put("violations", violationsAsJson.toString());
			properties.put("profile", profile.getId());
			properties.put("cost", cost);

			if (started != null) {
				// Ending is the start plus the operation duration in seconds.
				Instant ending = started.plusSeconds(PlanningOperation.getDuration(command, operation));
				properties.put("started", started.toString());
				properties.put("ending", ending.toString());
			}
			
			// Measures see day routes and visits without the stash; stash visits are passed
			// separately.
			List<R> minusStashDayRoutes = routes.stream()
					.filter((r)-> !isStash(r))
					.toList();
			
			// Each visit's route is looked up through the route service to decide stash
			// membership.
			List<V> minusStashRedistributedVisits = allRedistributedVisits.stream()
					.filter((v)-> !routeService.getResource(getRouteId(v).routeId()).isStash())
					.toList();
			
			List<V> stashRedistributedVisits = allRedistributedVisits.stream()
					.filter((v)-> routeService.getResource(getRouteId(v).routeId()).isStash())
					.toList();
			
			planningMeasures.forEach((id, pm)->{
				// Disabled measures write no property at all.
				if(pm.enabled()) {
					properties.put(id, pm.calculate(planningJob, minusStashDayRoutes, originalVisits, minusStashRedistributedVisits, stashRedistributedVisits));
				}
			});
			
			// Added after the measures, so an extra measurement with the same key overrides a
			// measure's value.
			properties.putAll(addtionalMeasurements);

			// Written last, so statistics cannot be overridden by additional measurements.
			properties.put("calculationStats", stats);

		} catch (JSONException e) {
			// Only printed; the suggestion is still returned with whatever properties were set.
			e.printStackTrace();
		}

		// Uses the null version; the consumer in handle assigns the next version when storing it.
		PlanningSuggestion suggestion = new PlanningSuggestionImpl(profile.getId(), properties, Version.getNullVersion());
		return suggestion;

	}
	
	public ExpectedWhenProvider getExpectedWhenProvider() {
		return planningUtil.getExpectedWhenProvider();
	}

	/**
	 * Re-reads the command for its current version and makes a conflict throw VersionException,
	 * which handle retries once.
	 */
	private void setCompleted(String id) {
		Command c = commandService.getResource(id);
		VersionModifier vm = commandService.getVersionModifierFactory().getVersionModifier(c, Version.Users.service);
		vm.setPropagateException(true);
		commandService.setResourceProperty(id, "state", CommandState.Completed.name(), vm);
	}
}
