/*
 * Prepares an OptaSolution for solving and supplies helpers that the constraints rely on.
 * getConfiguration turns feature parameters and a PlanningProfile into weights and a delay list.
 * It also binds the idle-visit monitors that initProblem reads, so it must run before initProblem.
 * initProblem relinks visits into route chains from their original route and next ids, then walks
 * each route and gives every visit a starting wait: either a rounded delay on the visit, or a
 * chain of extra idle visits inserted before it. The constraint-group function caches, per visit
 * family, a group id shared by all visits linked through one time relation.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.function.TriFunction;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OptaSolver<V extends AbstractResource> {

	protected final Logger log = Logger.getLogger(getClass().getName());
	
	protected final RouteService routeService;
	protected final ValidationService validationService;

	protected final FeatureConfigurationMonitor featureMonitor;
	protected final PropertySetValueMonitor<Boolean> includePersonalCalendar;
	
	
	/**
	 * Bound only in getConfiguration and null until it has run, so initProblem throws a
	 * NullPointerException if it is called first.
	 */
	private PropertySetValueMonitor<Boolean> useIdleVisits;
	private PropertySetValueMonitor<Double> additionalIdleVisitsFactor;
	

	public OptaSolver(PropertyService propertyService, RouteService routeService, ValidationService validationService) {
		this.routeService = routeService;
		this.validationService = validationService;
		
		featureMonitor = DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService);
		includePersonalCalendar = featureMonitor.getBooleanParameterMonitor("includePersonalCalendar", true);	
	}
	
	protected OptaConstraintConfiguration getConfiguration(PlanningProfile profile) {

		// Each constraint weight comes from a feature parameter with 1 as default, while the cost
		// terms come from the profile.
		double routeQualification = featureMonitor.getDouble("constraintRouteQualification", 1d);
		double hardCodedRoute = featureMonitor.getDouble("constraintFixedRoute", 1d);
		double stashForbidden = featureMonitor.getDouble("constraintStashForbidden", 1d);
		double timeRelationDifferentRoute = featureMonitor.getDouble("constraintTimeRelationDifferentRoute", 1d);
		
		List<Integer> delays = getDelays(featureMonitor.getString("delays", ""));
		
		useIdleVisits = featureMonitor.getBooleanParameterMonitor("useIdleVisits", true);
		additionalIdleVisitsFactor = featureMonitor.getDoubleParameterMonitor("additionalIdleVisitsFactor", 0.6);
		
		
		return new OptaConstraintConfiguration(
				routeQualification, 
				hardCodedRoute, 
				stashForbidden, 
				timeRelationDifferentRoute, 
				profile.getServiceAgreementIllegalArrivalPrMinuteCost(), 
				profile.getFinishedAfterRouteEndTimePrMinuteCost(), 
				profile.getDistanceInKilometersCost(),
				profile.getServiceAgreementDeviationPrMinuteCost(), 
				profile.getExpectedWhenDeviationPrMinuteCost(), 
				profile.getExpectedWhenAllowedDeviationInform(),
				profile.getLockedWhenDeviationPrMinuteCost(), 
				profile.getTimeRelationCost(),
				profile.getIdleCost(),
				profile.getStartPausCost(), 
				profile.getTransportCost(), 
				profile.getDifferentRouteCost(), 
				profile.getPoolCustomerVisitsReward(), 
				profile.getPoolSameLocationVisitsReward(), 
				profile.getDifferentOrderCost(), 
				profile.customerOnSeveralRoutes(),
				profile.getNewEmployeeCost(),				
				profile.getStashCost(),
				delays);
	}
	
	/**
	 * Parses the comma separated delays; the result is distinct and sorted, or only 0 if none are given.
	 * @param delaysEncoding comma separated delays
	 */
	private List<Integer> getDelays(String delaysEncoding) {
		// Tokens must be plain digits, so "-5" or " 15" are dropped, and "30,15,x,30" gives [15,
		// 30]. A digit run too large for an int makes parseInt throw NumberFormatException.
		List<Integer> l = Stream.of(delaysEncoding.split(",")). //
				filter(s -> s.matches("\\d+")).map(Integer::parseInt).distinct().sorted().toList();
		
		if(l.isEmpty()) {
			return List.of(0);
		}
		
		return l;
	}

	protected Set<QualificationReference> getQualifications(Employee e) {
		if(e == null) {
			return Collections.emptySet();
		}
		
		return QualificationUtil.getQualifications(e);
	}
	
	/**
	 * Folds each element into every already merged element whose When it can be combined with. The
	 * merge function builds the combined element from both, and the absorbed one is removed. Each
	 * element is compared once against the list as it stood when it arrived, and the result is
	 * sorted by When.
	 */
	public static <R> List<R> merge(Collection<R> whens, Function<R, When> when, TriFunction<R, R, When, R> merge) {
		List<R> merged = new LinkedList<>();
		for (R a : whens) {
			Iterator<R> iter = merged.iterator();
			while(iter.hasNext()) {
				R b = iter.next();
				
				// A null result means the two Whens cannot be combined, and b stays in the list
				// unchanged.
				When w = when.apply(a).merge(when.apply(b));
				if(w != null) {
					a = merge.apply(a, b, w);
					iter.remove();
				}
			}
			merged.add(a);
		}
		// sort by when
		return merged.stream().sorted((a1,b1) -> when.apply(a1).compareTo(when.apply(b1))).collect(Collectors.toList());
	}
	
	

	/**
	 * The returned function maps a visit and a constraint id to a group id. Results are cached in
	 * the given map, keyed by head-of-family id and then by constraint id. On a miss, every family
	 * reachable through the constraint's time relations gets one fresh random UUID, so ids are
	 * equal within a group but differ between runs. A visit missing from allVisits gets no group,
	 * and the constraint id itself is returned.
	 */
	protected BiFunction<V, String, String> getConstraintGroupFunction(Map<String, Map<String, String>> constraintGroupsByConstraintByVisit, Map<String, V> allVisits) {
		return (v, constraindId) -> {
			Map<String, String> groupsByConstraint = constraintGroupsByConstraintByVisit.computeIfAbsent(ResourceFamilyUtil.getHeadOfFamilyId(v), x -> new HashMap<>());
			if(! groupsByConstraint.containsKey(constraindId)) {

				String groupId = UUID.randomUUID().toString();
				Set<String> groupMembers = new HashSet<>();
				getConstraintGroup(constraindId, v.getId(), allVisits, groupMembers);
				
				// assign next group id for constraint
				groupMembers.forEach(member -> constraintGroupsByConstraintByVisit.computeIfAbsent(member, (x -> new HashMap<>()))
							.put(constraindId, groupId));
			}
			
			return groupsByConstraint.getOrDefault(constraindId, constraindId);
		};
	}
	
	
	/**
	 * Depth-first collection of head-of-family ids linked through the constraint's time relation
	 * fulfillments. Set.add returning false stops at families already visited, so cycles between
	 * visits end.
	 */
	private void getConstraintGroup(String constraintId, String visitId, Map<String, V> visits, Set<String> groupMembers) {	
		V v = visits.get(visitId);
		if(v == null) { // not among the given visits - no connection to here
			return;
		}
		if(groupMembers.add(ResourceFamilyUtil.getHeadOfFamilyId(v))) {
			TimeRelationUtil.getTimeRelationFulfillments(v, constraintId).forEach(f -> {
				getConstraintGroup(constraintId, f.getReferenceId(), visits, groupMembers);
			});
		}
	}
	
	

	public void initProblem(OptaSolution problem) {
		// Collectors.toMap throws IllegalStateException when two routes or two visits share an id.
		Map<String, OptaRoute> vMap = problem.getRoutes().stream().collect(Collectors.toMap(c -> c.getId(), Function.identity())); 
		Map<String, OptaVisit> cMap = problem.getVisits().stream().collect(Collectors.toMap(c -> c.getId(), Function.identity())); 

		// Restores the route and chain links recorded on each visit; a next id not found among the
		// visits leaves that link unset.
		problem.getVisits().stream().filter(c -> c.getOriginalRoute() != null). //
			forEach(c -> c.setRoute(vMap.get(c.getOriginalRoute())));
		problem.getVisits().stream().filter(c -> c.getOriginalNext() != null). //
			forEach(c -> Optional.ofNullable(cMap.get(c.getOriginalNext())).ifPresent(n -> { 
				c.setNextVisit(n);
				n.setPreviousStandstill(c);
			}));
		
		// now recreate the routes
		problem.getVisits().stream().filter(c -> c.getPreviousStandstill() == null).filter(c -> c.getOriginalRoute() != null). //
			forEach(c -> Optional.ofNullable(vMap.get(c.getOriginalRoute())).ifPresent(vechile -> {
				// A visit with no predecessor after chaining is the head of its chain, so it is
				// hung directly on its route and the chain becomes walkable from
				// route.getNextVisit().
				vechile.setNextVisit(c);
				c.setPreviousStandstill(vechile);
				c.setRoute(vMap.get(c.getOriginalRoute()));
			}));

		// assign delays
		List<Integer> delays = new LinkedList<>(problem.getDelayRange());	
		
		// In idle mode waiting is expressed by inserted idle visits, so delays of 0 or less are
		// dropped. The pool gets ceil(factor × routes) visits per positive delay: factor 0.6 and 3
		// routes give ceil(1.8) = 2, so delays [15, 30] add 4 visits.
		if(useIdleVisits.get()) {
			// filter out 0
			delays.removeIf(d -> d <= 0);
			
			int nRoutes = problem.getRoutes().size();
			int N = (int) Math.max(0, Math.ceil(additionalIdleVisitsFactor.get() * nRoutes));
			
			for(int i : delays) {// skip 0
				for(int n=0; n<N; n++) {
					problem.getVisits().add(new OptaVisit(UUID.randomUUID().toString(), i, problem.getDays()));
				}
			}		
			
		} else {
			// Without idle visits, 0 must be a candidate so that a visit can start with no wait.
			if(! delays.contains(0)) {
				delays.add(0);
			}
		}
		
		// Empty is reachable only in idle mode when every delay was zero or negative; 15 keeps
		// getIdleVisits from reading an empty list.
		if(delays.isEmpty()) {
			delays.add(15);
		} else {
			delays.sort(Integer::compareTo);			
		}
		
		
		
			
		for(OptaRoute route : problem.getRoutes()) {
			int t = route.getDepartureTime();
			
			OptaVisit cc = route.getNextVisit();
			
			// we assume we only have start constraints
			
			// lets calculate total delay possible - this is ALL possible delay but not smalles (when duration set set from too)
			int requestedDelay = getRequestedDelay(route);
			// requestedDelay is the total wait needed for every visit to start no earlier than its
			// original from. idleMinutes is the slack left before the last sub-route's arrival,
			// and the two are compared to decide how much waiting fits.
			int idleMinutes = getIdleMinutes(route);
			
			while(cc != null) {
				t = ArrivalTimeUpdatingVariableListener.calculateArrivalTime(route, cc);
				
				int delay;
				// No slack means no waiting. If all requested waits fit into the slack, each visit
				// waits its full amount.
				if(idleMinutes == 0) {
					delay = 0;
				} else if(requestedDelay < idleMinutes) {					
					// plan as early a possible
					delay = Math.max(cc.getOriginalWhen().getFrom() - t, 0);
				} else {
					// distribute some in each
					int reqestDelay = Math.max(cc.getOriginalWhen().getFrom() - t, 0);
					// Otherwise each wait is scaled by its share of the total, so larger waits
					// keep more: a wait of 20 with 40 requested gives 20 × 0.5 = 10.
					delay = (int) (reqestDelay * (reqestDelay / (double)requestedDelay));					
				}
				
				int bestDelay;	
				
				if(useIdleVisits.get()) {
					// The wait becomes a chain of idle visits on this route, and its summed length
					// is the shift applied to the visit's arrival.
					LinkedList<OptaVisit> idles = getIdleVisits(delay, delays, problem.getDays());
					idles.forEach(idle -> idle.setRoute(route));
					idles.forEach(idle -> problem.getVisits().add(idle));
					
					
					// now set the arrival time of everything
					bestDelay = idles.stream().map(v -> v.getDelay() + v.getServiceDuration()).reduce(Integer::sum).orElse(0);
					
					// Splices the idle chain between the visit and its previous standstill, so the
					// order becomes previous standstill, idles, visit.
					if(! idles.isEmpty()) {
						// assign before visit
						cc.getPreviousStandstill().setNextVisit(idles.getFirst());
						idles.getFirst().setPreviousStandstill(cc.getPreviousStandstill());
						
						cc.setPreviousStandstill(idles.getLast());
						idles.getLast().setNextVisit(cc);

					}
					cc.setDelay(0); // delay now in idlevisits
					
				} else {				
					// get best delay from remaining
					bestDelay = delays.stream().reduce(0, (a,b) -> Math.abs(delay - a) < Math.abs(delay - b) ? a : b);
	
					
					// too far from any existing delay - add a rounded one
					if(Math.abs(delay - bestDelay) > 10) {
						// The nearest candidate is chosen starting from 0, and on a tie the later,
						// larger value wins. With [0, 15, 30], a wait of 22 gives 15 (off by 7,
						// kept). A wait of 47 gives 30, off by 17, so round(4.7) × 10 = 50 is used
						// and added as a candidate for later visits.
						bestDelay = (int) Math.round(delay / 10d) * 10;
						delays.add(bestDelay);
						delays.sort(Integer::compareTo);
					}
					
					cc.setDelay(bestDelay);
				}
							
				// The t from calculateArrivalTime is shifted by the chosen wait and stored as the
				// arrival; the next iteration recomputes t for the following visit.
				t +=  bestDelay;
				cc.setArrivalTime(t);
				
				t += cc.getServiceDuration();			
				cc = cc.getNextVisit();			
			}
			
		}			

		// In idle mode the waits live in the idle visits, so only 0 is left as a visit delay;
		// otherwise the list includes any rounded additions.
		problem.setDelayRange(useIdleVisits.get() ? List.of(0) : delays);
	}



	/**
	 * Splits a wait into idle visits, greedily taking the largest delay not above the remaining
	 * wait plus half the smallest delay. It stops once at most half the smallest is left. With
	 * [15, 30] and a wait of 40, half is 7: 40 takes 30 (10 left), then 10 takes 15 (−5 left),
	 * giving two idles covering 45. It needs a sorted, non-empty list; with a positive smallest
	 * delay each step lowers the wait, so the loop ends.
	 */
	private LinkedList<OptaVisit> getIdleVisits(int delay, List<Integer> delays, int planningDays) {
		int delayMin = delays.get(0);
				
		LinkedList<OptaVisit> idles = new LinkedList<>();
		
		// stops once at most delayMin / 2 minutes are left
		
		int myDelay;
		while(delay > (delayMin / 2)) {		
			int l = delay + (delayMin / 2);
			myDelay =  delays.stream().sorted(). 
					reduce(delayMin, (a,b) -> b <= l ? b : a);			
			
			OptaVisit idle = new OptaVisit(UUID.randomUUID().toString(), myDelay, planningDays);
			
			// chain the idle visits
			if(! idles.isEmpty()) {
				idles.getLast().setNextVisit(idle);
				idle.setPreviousStandstill(idles.getLast());
			}
			idle.setDelay(0);
			idles.add(idle);
			delay -= myDelay;
		}		

		return idles;
	}

	/**
	 * Simulates the route with each visit waiting until its original from, and sums those waits.
	 * The arrival times written during the walk are cleared afterwards.
	 */
	private int getRequestedDelay(OptaRoute route) {
		int t = route.getDepartureTime();
		OptaVisit cc = route.getNextVisit();
		
		// we assume we only have start constraints
		
		// lets calculate total delay possible - this is ALL possible delay but not smalles (when duration set set from too)
		int delaySum=0;
		while(cc != null) {			
			t = ArrivalTimeUpdatingVariableListener.calculateArrivalTime(route, cc);
			
			int delay = Math.max(cc.getOriginalWhen().getFrom() - t, 0);	
			delaySum += delay;
			
			t +=  delay;
			cc.setArrivalTime(t);
						
			t += cc.getServiceDuration();
			
			cc = cc.getNextVisit();
		}		
		
		resetArrivalTime(route);
		
		return delaySum;
	}

	/**
	 * Walks the route using only transport and service times, then adds the transport to the last
	 * sub-route; the gap to that sub-route's arrival time, floored at 0, is the slack.
	 */
	private int getIdleMinutes(OptaRoute route) {
		int t = route.getDepartureTime();
		OptaVisit cc = route.getNextVisit();
		OptaVisit lastVisit = null;
		
		while(cc != null) {			
			int transport = cc.getTransportFromPreviousStandstill(route, t);
			
			t += transport;
			cc.setArrivalTime(t);
			t += cc.getServiceDuration();
			lastVisit = cc;
			cc = cc.getNextVisit();
		}		
		// include transport to final
		if(lastVisit != null) {
			// Throws when the last visit's own departure time disagrees with this walk.
			if(lastVisit.getDepartureTime() != t) {
				throw new RuntimeException("getIdleMinutes fails");
			}
			t += lastVisit.getTransportTimeTo(route, route.getLastSubRoute());
		}
		
		// time spend wating for journey home
		int idleTime = Math.max(0, route.getLastSubRoute().getArrivalTime() - t);	
		resetArrivalTime(route);

		return idleTime;
	}

	/**
	 * Clears the arrival times the simulations wrote, so initProblem's main walk starts with
	 * arrivals unset.
	 */
	private void resetArrivalTime(OptaRoute route) {
		OptaVisit cc = route.getNextVisit();
		while(cc != null) {			
			cc.setArrivalTime(null);
			cc = cc.getNextVisit();
		}		
	}
	
}
