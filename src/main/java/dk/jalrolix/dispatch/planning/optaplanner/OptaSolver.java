/*
 * Prepares a planning problem for a Timefold-based solver: it reads constraint weights and delay
 * options from the feature configuration and a planning profile, rebuilds each route's visit chain
 * from the original next links, and inserts idle visits so that waits before time windows become
 * explicit visits. initProblem drives this, and it calls getConfiguration first because that call
 * sets the additionalIdleVisitsFactor monitor it later reads. For each route, getRequestedDelay
 * and getIdleMinutes do dry runs that write and then clear arrival times, and getIdleVisits then
 * splits each chosen wait into idle visits. merge and the constraint group function are helpers
 * for callers: one combines elements with overlapping When values, the other lazily gives one
 * shared id to visits linked by time relations.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.function.TriFunction;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds the constraint configuration and the initial problem for the planner,
 * including the idle visits used to spread delays along the routes.
 *
 *
 * @param <V> An identifiable Resource
 */
public class OptaSolver<V extends AbstractResource> {

	protected final Logger log = Logger.getLogger(getClass().getName());

	protected final PropertyService propertyService;

	protected final RouteService routeService;

	protected final ValidationService validationService;

	protected final FeatureConfigurationMonitor featureMonitor;

	/**
	 * Assigned only in getConfiguration and read in initProblem, so it is null until
	 * getConfiguration has run.
	 */
	private PropertySetValueMonitor<Double> additionalIdleVisitsFactor;

	public OptaSolver(PropertyService propertyService, RouteService routeService,
			ValidationService validationService) {
		this.propertyService = propertyService;
		this.routeService = routeService;
		this.validationService = validationService;
		this.featureMonitor = DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService);
	}

	/**
	 * The allowed time relation deviation from the validation configuration,
	 * 10 if not configured.
	 *
	 */
	protected int getAllowedTimeRelationDeviation() {
		return PropertySetValue.getIntegerValue(propertyService, "validationConfiguration",
				"VisitValidator.AllowedTimeRelationDeviation", 10).get();
	}

	protected OptaConstraintConfiguration getConfiguration(PlanningProfile profile) {
		// hardcoded constraints
		double routeQualification = featureMonitor.getDouble("constraintRouteQualification", 1d);
		double hardCodedRoute = featureMonitor.getDouble("constraintFixedRoute", 1d);
		double stashForbidden = featureMonitor.getDouble("constraintStashForbidden", 1d);
		double unassignedForbidden = featureMonitor.getDouble("constraintUnassignedForbidden", 2d);
		double timeRelationDifferentRoute = featureMonitor.getDouble("constraintTimeRelationDifferentRoute", 1d);
		double notAllowedEmployee = featureMonitor.getDouble("constraintNotAllowedEmployee", 1d);

		// The default string yields [5, 10, 15, 20, 30, 60]; getDelays decides how malformed
		// entries are treated.
		List<Integer> delays = getDelays(featureMonitor.getString("delays", "5,10,15,20,30,60"));

		// Stored in the field rather than passed into the configuration, so the factor is
		// available to initProblem after this call.
		additionalIdleVisitsFactor = featureMonitor.getDoubleParameterMonitor("additionalIdleVisitsFactor", 0.6);
		boolean customerOnSeveralRoutesOnce = featureMonitor.getBoolean("customerOnSeveralRoutesOnce", false);

		return new OptaConstraintConfiguration(routeQualification, hardCodedRoute, stashForbidden,
				unassignedForbidden, timeRelationDifferentRoute, notAllowedEmployee,
				profile.getServiceAgreementIllegalArrivalPrMinuteCost(),
				profile.getFinishedAfterRouteEndTimePrMinuteCost(), profile.getDistanceInKilometersCost(),
				profile.getServiceAgreementDeviationPrMinuteCost(), profile.getExpectedWhenDeviationPrMinuteCost(),
				profile.getExpectedWhenAllowedDeviationInform(), profile.getLockedWhenDeviationPrMinuteCost(),
				profile.getTimeRelationCost(), profile.getIdleCost(), profile.getStartPausCost(),
				profile.getTransportCost(), profile.getDifferentRouteCost(), profile.getPoolCustomerVisitsReward(),
				profile.getPoolSameLocationVisitsReward(), profile.getDifferentOrderCost(),
				profile.customerOnSeveralRoutes(), profile.getNewEmployeeCost(), profile.getStashCost(), delays,
				customerOnSeveralRoutesOnce);
	}

	private List<Integer> getDelays(String delaysEncoding) {
		// Entries must consist only of digits, so " 10" with a space and "-5" are dropped.
		// Duplicates are removed and the result is ascending, e.g. "20,5,x,5" gives [5, 20].
		List<Integer> l = Stream.of(delaysEncoding.split(",")).filter(s -> s.matches("\\d+")).map(Integer::parseInt)
				.distinct().sorted().toList();
		// With no valid entry a single zero delay is returned; initProblem removes non-positive
		// delays, so this ends in no pooled idle visits and the 15 minute fallback.
		if (l.isEmpty())
			return List.of(0);
		return l;
	}

	protected Set<QualificationReference> getQualifications(Employee e) {
		if (e == null) {
			return Collections.emptySet();
		}
		return QualificationUtil.getQualifications(e);
	}

	/**
	 * Compute the set of routes that all the provided qualification references
	 * can be assigned to.
	 *
	 * @param routeList            the routes that qualifications should be
	 *                             extracted from
	 * @param neededQualifications the qualifications that must be present at each
	 *                             route.
	 * @return the route(s) that has all the qualifications. If
	 *         neededQualifications is empty, this will return null.
	 */
	protected Set<String> getAllowedRoutes(List<OptaRoute> routeList, Set<QualificationReference> neededQualifications) {
		// Based on this implementation, returning null means that no
		// qualification has been specified.
		return neededQualifications.isEmpty() ? null
				: routeList.stream()
						.filter(r -> QualificationUtil.hasNeededQualificationsIgnoringLevel(r.getQualifications(),
								neededQualifications))
						.map(OptaRoute::getId).collect(Collectors.toSet());
	}

	/**
	 * Merge elements whose When objects overlap into a consistent list.
	 *
	 * @param <R>    The type of the elements to merge
	 * @param whens  the elements that should be merged
	 * @param when   A function to get the When object from R
	 * @param merge  A function combining an element (A) with an already merged
	 *               element (B) and their merged When into the element that
	 *               replaces B.
	 *
	 * @return the merged elements sorted by their When
	 */
	public static <R> List<R> merge(Collection<R> whens, Function<R, When> when,
			TriFunction<R, R, When, R> merge) {
		List<R> merged = new LinkedList<>();
		// Each incoming element is compared with every element kept so far. Each one whose When
		// merges with it (non-null result) is folded in and removed, and the grown element goes on
		// to the rest of the list, so one new element can absorb several kept ones.
		for (R a : whens) {
			Iterator<R> iter = merged.iterator();
			while (iter.hasNext()) {
				R b = iter.next();
				When w = when.apply(a).merge(when.apply(b));
				if (w != null) {
					a = merge.apply(a, b, w);
					iter.remove();
				}
			}
			merged.add(a);
		}
		// The LinkedList holds insertion order, so the result is explicitly sorted with
		// When.compareTo.
		return merged.stream().sorted((a, b) -> when.apply(a).compareTo(when.apply(b))).collect(Collectors.toList());
	}

	/**
	 * Visits connected to each other through time relations with the same group
	 * key share one constraint group.
	 * 
	 * @param allVisits the visits by id
	 * @return a function giving the constraint group of a visit for a group key
	 */
	protected BiFunction<V, String, String> getConstraintGroupFunction(Map<String, V> allVisits) {
		// Cache captured by the returned lambda and shared by all its calls: head-of-family id,
		// then group key, then group id. It is a plain HashMap.
		Map<String, Map<String, String>> constraintGroupsByConstraintByVisit = new HashMap<>();
		return (v, groupKey) -> {
			Map<String, String> groupsByConstraint = constraintGroupsByConstraintByVisit
					.computeIfAbsent(ResourceFamilyUtil.getHeadOfFamilyId(v), x -> new HashMap<>());
			// On the first request for a family and group key, a random id is created and given to
			// every family reached through matching time relations, so later calls for any member
			// return the same id without another traversal.
			if (!groupsByConstraint.containsKey(groupKey)) {
				String groupId = UUID.randomUUID().toString();
				Set<String> g = new HashSet<>();
				getConstraintGroup(groupKey, v.getId(), allVisits, g);
				g.forEach(member -> constraintGroupsByConstraintByVisit
						.computeIfAbsent(member,
								x -> new HashMap<>())
						.put(groupKey, groupId));
			}
			// If the visit's id is not in allVisits the traversal finds no member, nothing is
			// cached, and the group key itself is returned.
			return groupsByConstraint.getOrDefault(groupKey, groupKey);
		};
	}

	private void getConstraintGroup(String groupKey, String visitId, Map<String, V> visits, Set<String> groupMembers) {
		V v = visits.get(visitId);
		// Set.add returns false for a family already collected, which stops recursion on cycles.
		// Unknown reference ids end a branch, and only fulfillments whose relationGroupKey seen
		// from this visit equals groupKey are followed.
		if (v != null && groupMembers.add(ResourceFamilyUtil.getHeadOfFamilyId(v))) {
			TimeRelationUtil.getTimeRelationFulfillments(v).stream()
					.filter(f -> groupKey.equals(f.relationGroupKey(v.getId())))
					.forEach(f -> getConstraintGroup(groupKey, f.getReferenceId(), visits, groupMembers));
		}
	}

	public void initProblem(OptaSolution problem, PlanningProfile profile) {
		Map<String, OptaVisit> visitMap = problem.getVisits().stream()
				.collect(Collectors.toMap(OptaVisit::getId, Function.identity()));

		// A visit named as someone's originalNext cannot start a chain.
		Set<String> nextIds = problem.getVisits().stream().map(OptaVisit::getOriginalNext).filter(Objects::nonNull)
				.collect(Collectors.toSet());
		// Only chain heads with an original route are kept. Collectors.toMap throws
		// IllegalStateException on duplicate keys, so each route may have at most one head.
		Map<String, List<OptaVisit>> visitsByRoute = problem.getVisits().stream()
				.filter(v -> !nextIds.contains(v.getId())).filter(c -> c.getOriginalRoute() != null)
				.collect(Collectors.toMap(OptaVisit::getOriginalRoute, v -> {
					LinkedList<OptaVisit> chain = new LinkedList<>();
					// The chain ends when originalNext is null or names a visit not in the
					// problem.
					do {
						chain.add(v);
						v = visitMap.get(v.getOriginalNext());
					} while (v != null);
					return chain;
				}));

		OptaConstraintConfiguration constraintConfiguration = getConfiguration(profile);
		List<Integer> delays = new LinkedList<>(constraintConfiguration.getDelays());
		// Removing zero and negative values guarantees a positive smallest delay, which
		// getIdleVisits needs to terminate.
		delays.removeIf(d -> d <= 0);

		int nRoutes = problem.getRoutes().size();
		// E.g. factor 0.6 with 4 routes gives ceil(2.4) = 3 per delay, so the six default delays
		// add 18 idle visits to the problem, none linked to a route here.
		int N = (int) Math.max(0, Math.ceil(additionalIdleVisitsFactor.get() * nRoutes));
		for (int delay : delays)
			for (int i = 0; i < N; i++) {
				problem.getVisits().add(new OptaVisit(delay, problem.getDays()));
			}

		// The fallback is applied after the pool is built, so with no positive delays no pooled
		// idle visits exist, but waits are still split into 15 minute idles.
		if (delays.isEmpty())
			delays.add(15);
		else
			delays.sort(Integer::compareTo);

		for (OptaRoute route : problem.getRoutes()) {
			route.setAndLinkVisits(visitsByRoute.getOrDefault(route.getId(), List.of()));
			int t = route.getDepartureTime();
			int requestedDelay = getRequestedDelay(route);
			int idleMinutes = getIdleMinutes(route);

			List<OptaVisit> newVisitList = new ArrayList<>();
			for (OptaVisit cc : route.getVisits()) {
				cc.updateArrivalTime();
				// On a stash route the visit's time window start is used instead of its computed
				// arrival.
				t = cc.getRoute().isStash() ? cc.getOriginalWhen().getFrom() : cc.getArrivalTime();
				int delay;
				// No slack before the route end means no idle visits; if the total waits fit in
				// the slack, each wait is used in full, otherwise each is scaled down.
				if (idleMinutes == 0) {
					delay = 0;
				} else if (requestedDelay < idleMinutes) {
					delay = Math.max(cc.getOriginalWhen().getFrom() - t, 0);
				} else {
					int reqestDelay = Math.max(cc.getOriginalWhen().getFrom() - t, 0);
					// This branch requires requestedDelay >= idleMinutes > 0, so there is no
					// division by zero. E.g. a 20 minute wait with 40 requested becomes 20 * 20 /
					// 40 = 10, so small waits shrink proportionally more than large ones.
					delay = (int) (reqestDelay * ((double) reqestDelay / requestedDelay));
				}

				LinkedList<OptaVisit> idles = getIdleVisits(delay, delays, problem.getDays());
				idles.forEach(idle -> problem.getVisits().add(idle));
				int bestDelay = idles.stream().map(v -> v.getServiceDuration()).reduce(Integer::sum).orElse(0);

				newVisitList.addAll(idles);
				newVisitList.add(cc);

				// The visit's arrival moves past the idle visits just placed before it, then t
				// advances past its service.
				t += bestDelay;
				cc.setArrivalTime((short) t);
				t += cc.getServiceDuration();
			}
			// The route is relinked with each visit's idle visits directly before it.
			route.setAndLinkVisits(newVisitList);
		}
	}

	private LinkedList<OptaVisit> getIdleVisits(int delay, List<Integer> delays, int planningDays) {
		int delayMin = delays.get(0);
		LinkedList<OptaVisit> idles = new LinkedList<>();
		while (true) {
			// Stops once the remainder is at most half the smallest delay.
			if (delay <= delayMin/2)
				break;
			int l = delay + delayMin/2;
			// Picks the largest delay not above the remainder plus half the smallest, or the
			// smallest if none fits. With the default delays and 37 minutes: 30 (remainder 7),
			// then 5 (remainder 2), then stop.
			int myDelay = delays.stream().sorted()
					.reduce(Integer.valueOf(delayMin), (a, b) -> b <= l ? b : a);
			OptaVisit idle = new OptaVisit(myDelay, planningDays);
			idles.add(idle);
			delay -= myDelay;
		}
		return idles;
	}

	private int getRequestedDelay(OptaRoute route) {
		int t = route.getDepartureTime();
		int delaySum = 0;
		for (OptaVisit cc : route.getVisits()) {
			cc.updateArrivalTime();
			t = cc.getRoute().isStash() ? cc.getOriginalWhen().getFrom() : cc.getArrivalTime();
			// Waiting time until the window opens, zero if the visit arrives inside it.
			int delay = Math.max(cc.getOriginalWhen().getFrom() - t, 0);
			delaySum += delay;

			t += delay;
			cc.setArrivalTime((short) t);
			t += cc.getServiceDuration();
		}

		// Clears arrival times written during this dry run before the caller continues.
		resetArrivalTime(route);
		return delaySum;
	}

	private int getIdleMinutes(OptaRoute route) {
		int t = route.getDepartureTime();
		for (OptaVisit cc : route.getVisits()) {
			// Pure travel with no waiting; transport time is looked up for the current time t.
			t += cc.getTransportFromPreviousStandstill(t);
			cc.setArrivalTime((short) t);
			t += cc.getServiceDuration();
		}

		OptaVisit lastVisit = route.getLastVisit();
		if (lastVisit != null) {
			// The last visit's departure must equal the simulated end of service; a mismatch
			// aborts with a RuntimeException.
			if (lastVisit.getDepartureTime() != t) {
				throw new RuntimeException("getIdleMinutes fails");
			}
			t += lastVisit.getTransportTimeTo(route.getLastSubRoute());
		}

		// E.g. route end arrival at 960 and return to it at 900 gives 60 idle minutes; an overrun
		// gives 0.
		int idleTime = Math.max(0, route.getLastSubRoute().getArrivalTime() - t);

		resetArrivalTime(route);

		return idleTime;
	}

	/**
	 * Sets every visit's arrival time to null so values from a dry run are not left on the visits.
	 */
	private void resetArrivalTime(OptaRoute route) {
		for (OptaVisit cc : route.getVisits()) {
			cc.setArrivalTime(null);
		}
	}
}
