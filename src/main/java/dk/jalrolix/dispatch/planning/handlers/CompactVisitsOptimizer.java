/*
 * Reschedules one route's visits, kept in their given order, to the start minutes with the lowest
 * total cost, using dynamic programming over visit index and minute. A forward pass and a backward
 * pass bound the minutes each visit can start and finish in. calc then fills three tables of best
 * partial results for each visit: the visit starts at a minute, the visit is finished and the
 * route waits, or a pause runs after the visit. Each cell keeps a back pointer, and trace follows
 * these from the last visit's final minute to build shifted copies of the visits. doCompactVisits
 * must run before getCost, and each call replaces the tables.
 */
package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.planning.impl.PlanningJob;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSubRoute;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.planning.impl.VisitCostFunction;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.transport.TransportRelationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class CompactVisitsOptimizer {
	
	private TransportRouteUtil<ServiceVisit> transportUtil;
	
	private List<ServiceVisit> visits;
	/**
	 * ongoing.get(j) is true when more pickups than deliveries have been passed by the end of
	 * visit j, so goods are aboard. That doubles the idle cost after j and rules out pausing after
	 * j.
	 */
	private List<Boolean> ongoing;
	
	private double costPause;
	private double costIdle;
	private double costIdleOngoing;
	private int pauseMinimumMinutes;
	private List<When> relevantInitIntervals;
	private List<When> relevantDoneIntervals;
	private List<When> relevantPauseIntervals;
	/**
	 * Per visit index, the best result for each minute of that visit's relevant interval, stored
	 * at offset minute minus interval start. doneScore means the visit is finished and the route
	 * waits, initiateScore means the visit starts at that minute, and pauseScore means a pause is
	 * running after the visit.
	 */
	private HashMap<Integer, ArrayList<Optional<Result>>> doneScore;
	private HashMap<Integer, ArrayList<Optional<Result>>> initiateScore;
	private HashMap<Integer, ArrayList<Optional<Result>>> pauseScore;
	private VisitCostFunction visitCost;
	private When routeWhen;
	private String routeId;
	private Predicate<ServiceVisit> isLocked;
	
	/**
	 * NULL marks the start of the first visit, where trace stops.
	 */
	enum State { Done, Initiate, Pause, NULL } 

	/**
	 * Best partial plan ending in one table cell: the accumulated cost, plus a back pointer naming
	 * the table and visit it came from and how many minutes earlier that cell lies.
	 */
	private class Result {
		double score;
		State lastState;
		int lastVisit;
		int duration;
		public Result(double score, State lastState, int lastVisit, int duration) {
			this.score = score;
			this.lastState = lastState;
			this.lastVisit = lastVisit;
			this.duration = duration;
		}
	}

	public CompactVisitsOptimizer(
			String routeId,
			TransportRouteUtil<ServiceVisit> transportUtil,
			VisitCostFunction visitCost,
			double costIdle,
			double costPause,
			int pauseMinimumMinutes,
			Predicate<ServiceVisit> isLocked) {
		this.routeId = routeId;
		this.transportUtil = transportUtil;
		this.isLocked = isLocked;
		this.visitCost = visitCost;
		this.costIdle = costIdle;
		// Waiting with goods aboard costs twice the normal idle cost.
		this.costIdleOngoing = costIdle * 2;
		this.costPause = costPause;
		this.pauseMinimumMinutes = pauseMinimumMinutes;
	}
	
	/**
	 * Takes the idle and pause costs, the minimum pause and the locked visits from the planning
	 * job.
	 */
	public CompactVisitsOptimizer(
			String routeId,
			TransportRouteUtil<ServiceVisit> transportUtil,
			VisitCostFunction visitCost,
			PlanningJob<DayRouteHeader, ServiceVisit> planningJob) {
		this(routeId, transportUtil, visitCost, planningJob.getProfile().getIdleCost(),
				planningJob.getProfile().getStartPausCost(), planningJob.getProfile().getMinimumPauseMinutes(),
				planningJob::isLocked);
	}

	/**
	 * Compacts the visits within the time from the start of the first sub route to the end of the
	 * last one. Without sub routes there is no time to plan in, and null is returned.
	 */
	public List<ServiceVisit> doCompactVisits(List<ServiceVisit> inputVisits, List<OptaSubRoute> subRoutes) {
		if (subRoutes.isEmpty()) return null;
		return doCompactVisits(inputVisits, When.getWhen(subRoutes.get(0).when().getFrom(),
				subRoutes.get(subRoutes.size() - 1).when().getTo()));
	}

	/**
	 * Lowest total found by the last doCompactVisits, read from the final cell of the last visit's
	 * done table. It is 0 before any run or when no plan fits.
	 */
	public double getCost() {
		if (visits == null) return 0;
		ArrayList<Optional<Result>> l = doneScore.get(getN()-1);
		return l.get(l.size()-1).map(r -> r.score).orElse(0.0);
	}

	public List<ServiceVisit> doCompactVisits(List<ServiceVisit> inputVisits, When routeWhen) {
		// Empty input returns an empty list and leaves the earlier state untouched.
		if (inputVisits.isEmpty()) return List.of();
		visits = new ArrayList<>(inputVisits);
		ongoing = new ArrayList<>(inputVisits.size());
		// running pickup/delivery balance; positive means something is still being transported
		Function<ServiceVisit, Integer> pickupDelivery = v -> 
				TransportRelationUtil.isPickup(v) ? 1 : 
					TransportRelationUtil.isDelivery(v) ? -1 : 0;
		// The reduce carries the running sum and calls its accumulator once per visit after the
		// first, so ongoing gets one entry per visit. Example: pickup, plain visit, delivery give
		// sums 1, 1, 0, so ongoing is true, true, false.
		ongoing.add(pickupDelivery.apply(visits.get(0)) > 0);
		visits.stream().map(pickupDelivery::apply).reduce((a,b) -> {
			ongoing.add(a + b > 0);
			return a + b;
		});
		
		this.routeWhen = routeWhen;
		doneScore = new HashMap<>();
		initiateScore = new HashMap<>();
		pauseScore = new HashMap<>();

		findRelevantIntervals(routeWhen);
		for (int j = 0; j < getN(); j++) {
			// The capacity is only a hint; calc appends the entries in ascending minute order.
			doneScore.put(j, new ArrayList<>(relevantDoneIntervals.get(j).getDuration()));
			initiateScore.put(j, new ArrayList<>(relevantInitIntervals.get(j).getDuration()));
			pauseScore.put(j, new ArrayList<>(relevantPauseIntervals.get(j).getDuration()));
		}
		// calc must finish before trace, which only reads the tables.
		calc();
		List<ServiceVisit> compactVisits = trace();
		return compactVisits;
	}

	/**
	 * Forward pass: each visit starts once the previous one ends plus the transport and parking to
	 * it, beginning at route start, and a locked visit never starts before its booked start.
	 * Example: a route from 480 with durations 30 and 60 and 15 minutes of transport to the second
	 * visit gives 480 and 525.
	 */
	private List<Integer> getEarliestStartTimes() {
		ArrayList<Integer> times = new ArrayList<>(getN());
		int t = routeWhen.getFrom();
		for (int j = 0; j < getN()-1; j++) {
			if (isLocked.test(visits.get(j)))
				t = Math.max(t, visits.get(j).when().getFrom());
			times.add(t);
			t += (getDuration(j) + getTransportAndParking(j+1));
		}
		if (isLocked.test(visits.get(getN()-1)))
			t = Math.max(t, visits.get(getN()-1).when().getFrom());
		times.add(t);
		return times;
	}

	/**
	 * Backward pass from route end: each visit starts as late as it can while still ending before
	 * the next visit's latest start minus transport, but never before its earliest start. A locked
	 * visit is pinned to its earliest start. Continuing the example with route end 720: the second
	 * visit gives 720-60=660, and the first gives 660-15-30=615.
	 */
	private List<Integer> getLatestStartTimes() {
		LinkedList<Integer> times = new LinkedList<>();
		List<Integer> earliest = getEarliestStartTimes(); 
		int t = routeWhen.getTo();
		for (int j = getN()-1; j >= 0; j--) {
			t -= getDuration(j);
			if (isLocked.test(visits.get(j))) {
				t = earliest.get(j);
			}
			else {
				t = Math.max(t, earliest.get(j));
			}
			// push adds at the front, so the list ends up in visit order.
			times.push(t);
			t -= getTransportAndParking(j);
		}
		return new ArrayList<>(times);
	}

	/**
	 * Bounds each table to the minutes that can matter. Start runs from earliest to latest start.
	 * Done runs from the earliest finish to the last minute that still reaches the next visit's
	 * latest start. Pause starts where done starts and ends pauseMinimumMinutes sooner, so a
	 * minimal pause still fits. Negative widths are clamped to zero.
	 */
	private void findRelevantIntervals(When when) {
		List<Integer> tmin = getEarliestStartTimes();
		List<Integer> tmax = getLatestStartTimes();
		relevantDoneIntervals = new ArrayList<>(getN());
		relevantInitIntervals = new ArrayList<>(getN());
		relevantPauseIntervals = new ArrayList<>(getN());
		for (int j = 0; j < getN(); j++) {
			int min = tmin.get(j);
			int max = tmax.get(j);
			relevantInitIntervals.add(new When(min, Math.max(0, max - min)));
			min = tmin.get(j) + getDuration(j);
			// For the last visit, the done window runs until 240 minutes past route end.
			max = j < getN()-1 ? (tmax.get(j+1) - getTransportAndParking(j+1)) : routeWhen.getTo() + 4*60;
			relevantDoneIntervals.add(new When(min, Math.max(0, max - min)));
			min = tmin.get(j) + getDuration(j);
			max = max - pauseMinimumMinutes;
			relevantPauseIntervals.add(new When(min, Math.max(0, max - min)));
		}
	}

	private boolean isWithinRelavantPauseInterval(int j, int i) {
		return relevantPauseIntervals.get(j).contains(i);
	}

	/**
	 * Converts a minute into an index in the per-visit list; this is only valid after the matching
	 * contains check.
	 */
	private int adjustTimeToRelevantPauseInterval(int j, int i) {
		return i-relevantPauseIntervals.get(j).getFrom();
	}

	private boolean isWithinRelavantDoneInterval(int j, int i) {
		return relevantDoneIntervals.get(j).contains(i);
	}

	private int adjustTimeToRelevantDoneInterval(int j, int i) {
		return i-relevantDoneIntervals.get(j).getFrom();
	}

	private boolean isWithinRelavantInitInterval(int j, int i) {
		return relevantInitIntervals.get(j).contains(i);
	}

	private int adjustTimeToRelevantInitInterval(int j, int i) {
		return i-relevantInitIntervals.get(j).getFrom();
	}
	
	/**
	 * Extends a predecessor by an added cost and records where it came from. An empty predecessor,
	 * meaning an unreachable cell, stays empty. duration is how many minutes trace must step back.
	 */
	private Optional<Result> getResult(Optional<Result> result, double additionlCost, State lastState, int lastVisit, int duration) {
		return result.map(r -> 
				new Result(r.score + additionlCost, lastState, lastVisit, duration)
				);
	}
	
	/**
	 * Returns the present result with the lowest score, or empty if none is present.
	 */
	private Optional<Result> getBest(List<Optional<Result>> list) {
		Optional<Result> best = list.stream()
				.filter(Optional::isPresent)
				.min((a, b) -> Double.compare(a.get().score, b.get().score))
				.orElse(Optional.empty());
		return best;
	}

	/**
	 * For each visit, the start table comes first because done reads it, and done comes before
	 * pause because pause reads it. The start table of visit j reads visit j-1's done and pause
	 * tables, so visits must go in index order.
	 */
	private void calc() {
		for (int j = 0; j < getN(); j++) {
			calcInitiate(j);
			calcDone(j);
			calcPause(j);
		}
	}

	/**
	 * An empty cost means the visit may not start at that minute, which leaves the cell
	 * unreachable.
	 */
	private Optional<Double> getInitiationCost(int j, int i) {
		ServiceVisit v = visits.get(j);
		return visitCost.cost(v, new WhenDate(v.getDate(), i, v.when().getDuration()));
	}

	private int getDuration(int j) {
		return visits.get(j).when().getDuration();
	}

	private int getN() {
		return visits.size();
	}

	/**
	 * Parking is added only when there is travel; zero transport means no drive and no parking.
	 */
	private int getTransportAndParking(int j) {
		ServiceVisit v = visits.get(j);
		int t = transportUtil.getTransportTimeBefore(v.getId());
		if (t > 0) {
			t += transportUtil.getParkingTimeBefore(v).toMinutes();
		}
		return t;
	}

	private Optional<Result> getDone(int j, int i) {
		if (isWithinRelavantDoneInterval(j, i))
			return doneScore.get(j).get(adjustTimeToRelevantDoneInterval(j, i));
		return Optional.empty();
	}

	private void calcDone(int j) {
		When interval = relevantDoneIntervals.get(j);
		for (int i = interval.getFrom(); i <= interval.getTo(); i++) {
			calcDone(j, i);
		}
	}

	/**
	 * Visit j is done at minute i in one of two ways. Either it was already done at i-1 and the
	 * route waited one minute, paying idle cost (except after the last visit), or it started at i
	 * minus its duration.
	 */
	private void calcDone(int j, int i) {
		ArrayList<Optional<Result>> doneScorePerVisit = doneScore.get(j);
		double cost = 0.0;
		if (j != getN()-1) {
			cost = ongoing.get(j) ? costIdleOngoing : costIdle; 
		}
		Optional<Result> done = getResult(getDone(j, i-1), cost, State.Done, j, 1);
		int duration = getDuration(j);
		Optional<Result> init = getResult(getInitiate(j, i - duration), 0, State.Initiate, j, duration);
		Optional<Result> best = getBest(Arrays.asList(done, init));
		doneScorePerVisit.add(best);
	}


	private Optional<Result> getInitiate(int j, int i) {
		if (isWithinRelavantInitInterval(j, i))
			return initiateScore.get(j).get(adjustTimeToRelevantInitInterval(j, i));
		return Optional.empty();
	}

	private void calcInitiate(int j) {
		When interval = relevantInitIntervals.get(j);
		for (int i = interval.getFrom(); i <= interval.getTo(); i++) {
			calcInitiate(j, i);
		}
	}

	/**
	 * The first visit costs only its start cost, and its NULL state ends trace. Otherwise visit j
	 * starts at i after visit j-1 finished at i minus transport, or after a pause of at least
	 * pauseMinimumMinutes. With goods aboard and no travel, visit j instead starts in the same
	 * minute as j-1, a step of 0 minutes. No pause is offered while goods are aboard.
	 */
	private void calcInitiate(int j, int i) {
		ArrayList<Optional<Result>> initiateScorePerVisit = initiateScore.get(j);
		int transport = getTransportAndParking(j);
		Optional<Double> initCost = getInitiationCost(j, i);
		Optional<Result> best;
		if (!initCost.isPresent()) {
			best = Optional.empty();
		}
		else if (j == 0) {
			best = Optional.of(new Result(initCost.get(), State.NULL, -1, 0));
		}
		else {
			Optional<Result> done;
			if (ongoing.get(j-1) && transport == 0) {
				done = getResult(getInitiate(j-1, i), initCost.get(), State.Initiate, j-1, 0);
			}
			else {
				done = getResult(getDone(j-1, i - transport), initCost.get(), State.Done, j-1, transport);
			}
			Optional<Result> pause = !ongoing.get(j-1)
					? getResult(getPause(j-1, i - transport - pauseMinimumMinutes), initCost.get(), State.Pause, j-1, transport + pauseMinimumMinutes)
					: Optional.empty();
			best = getBest(Arrays.asList(done, pause));
		}
		initiateScorePerVisit.add(best);
	}

	private Optional<Result> getPause(int j, int i) {
		if (isWithinRelavantPauseInterval(j, i))
			return pauseScore.get(j).get(adjustTimeToRelevantPauseInterval(j, i));
		return Optional.empty();
	}

	private void calcPause(int j) {
		When interval = relevantPauseIntervals.get(j);
		for (int i = interval.getFrom(); i <= interval.getTo(); i++) {
			calcPause(j, i);
		}
	}

	/**
	 * A pause at minute i either begins from done at i-1, paying costPause once, or continues a
	 * pause from i-1 at no cost.
	 */
	private void calcPause(int j, int i) {
		ArrayList<Optional<Result>> pausedScorePerVisit = pauseScore.get(j);
		Optional<Result> done = getResult(getDone(j, i-1), costPause, State.Done, j, 1);
		Optional<Result> pause = getResult(getPause(j, i-1), 0, State.Pause, j, 1);
		Optional<Result> best = getBest(Arrays.asList(done, pause));
		pausedScorePerVisit.add(best);
	}

	/**
	 * Walks the back pointers from the last visit's latest done minute, stepping back one minute
	 * at a time past unreachable cells. Each Initiate step yields a copy of that visit moved to
	 * the traced minute on this route. Pushing at the front restores visit order. The NULL state
	 * returns the list; otherwise it returns what was built, or null if nothing was.
	 */
	private List<ServiceVisit> trace() {
		LinkedList<ServiceVisit> visits = new LinkedList<>();
		int i = relevantDoneIntervals.get(relevantDoneIntervals.size()-1).getTo();
		int j = getN()-1;
		Optional<Result> result = getDone(j, i);
		while (i >= routeWhen.getFrom() && j >= 0) {
			if (!result.isPresent()) {
				i--;
				result = getDone(j,i);
				continue;
			}
			Result r = result.get();
			j = r.lastVisit;
			i -= r.duration;
			switch (r.lastState) {
			case Done:
				result = getDone(j,i);
				break;
			case Initiate: {
				result = getInitiate(j, i);
				ServiceVisit v = this.visits.get(j);
				WhenDate shifted = new WhenDate(v.when().getLocalDate(), i, v.when().getDuration());
				Map<String, String> properties = new TreeMap<>(v.getProperties());
				// originRoute records the route a visit came from the first time it moves to
				// another route; an existing tag is kept.
				if (!routeId.equals(v.getRouteId()) && v.getProperty("originRoute") == null) {
					properties.put("originRoute", v.getRouteId());
				}
				visits.push(ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, v, routeId, shifted, properties));
			} break;
			case Pause:
				result = getPause(j, i);
				break;
			default:
				return visits;
			}
		}
		return (visits.isEmpty()) ? null : visits;
	}

}
