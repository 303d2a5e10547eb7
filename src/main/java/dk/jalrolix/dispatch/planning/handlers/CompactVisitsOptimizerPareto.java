/*
 * Reschedules an ordered list of service visits inside a route's time window using dynamic
 * programming over visits and minutes. Each cell keeps a Pareto set that trades accumulated visit
 * cost against accumulated idle and pause cost. doCompactVisits resets all instance state and
 * bounds each visit's feasible minutes. It then fills the initiate, done and pause tables visit by
 * visit and traces back from the route's last minute to rebuild shifted visits. Every call
 * overwrites the instance fields, so traceAll reads the tables left by the latest doCompactVisits
 * on the same instance.
 */
package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.planning.impl.VisitCostFunction;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class CompactVisitsOptimizerPareto {
    private TransportRouteUtil<ServiceVisit> transportUtil;

    private List<ServiceVisit> visits;

    /**
     * Added once to the idle/pause score when a pause starts right after a done minute; continuing
     * a pause adds nothing.
     */
    private double costPause;

    /**
     * Added per minute spent in the done state after a visit, except after the last visit, where
     * waiting is free.
     */
    private double costIdle;

    /**
     * Minimum pause length; it is added to travel time when a visit follows a pause, and trimmed
     * off the upper end of each pause interval.
     */
    private int pauseMinimumMinutes;

    // min and max start times for performing visit j
    private List<When> relevantInitIntervals;
    /**
     * Minutes from the earliest finish of visit j to the latest time it may finish and still leave
     * travel time before the next visit's latest start.
     */
    private List<When> relevantDoneIntervals;
    private List<When> relevantPauseIntervals;

    /**
     * Per visit, a list indexed by minute minus its interval start; each element maps an
     * accumulated idle/pause score (the entry's scoreY) to the entry with the lowest scoreX
     * reaching it.
     */
    private HashMap<Integer, ArrayList<Map<Double, Result>>> doneScore;
    private HashMap<Integer, ArrayList<Map<Double, Result>>> initiateScore;
    private HashMap<Integer, ArrayList<Map<Double, Result>>> pauseScore;

    private VisitCostFunction visitCost;
    private When routeWhen;

    private String routeId;

	enum State {Done, Initiate, Pause, NULL}

    private class Result {

        /**
         * scoreX accumulates initiation costs, scoreY idle and pause costs, and scoreYdelta holds
         * only this step's Y increment so trace can recover the predecessor's map key.
         */
        double scoreX;
        double scoreY;
        double scoreYdelta;
        State lastState;
        /**
         * lastState and lastVisit name the predecessor table and visit; duration is how many
         * minutes to step back to reach it.
         */
        int lastVisit;
        private int duration;

        public Result(double scoreX, double scoreY, double scoreYdelta, State lastState, int lastVisit, int duration) {
			this.scoreX = scoreX;
			this.scoreY = scoreY;
			this.scoreYdelta = scoreYdelta;
			this.lastState = lastState;
			this.lastVisit = lastVisit;
			this.duration = duration;
        }

        public double getScore() {
			return scoreX + scoreY;
		}
    }

    public CompactVisitsOptimizerPareto(String routeId, TransportRouteUtil<ServiceVisit> transportUtil, VisitCostFunction visitCost, double costIdle, double costPause, int pauseMinimumMinutes) {
        this.routeId = routeId;
        this.transportUtil = transportUtil;
        this.visitCost = visitCost;
        this.costIdle = costIdle;
        this.costPause = costPause;
        this.pauseMinimumMinutes = pauseMinimumMinutes;
    }

    public List<ServiceVisit> doCompactVisits(List<ServiceVisit> inputVisits, When routeWhen) {
        visits = new ArrayList<>( inputVisits );
	    this.routeWhen = routeWhen;
	    doneScore = new HashMap<>();
	    initiateScore = new HashMap<>();
	    pauseScore = new HashMap<>();

        findRelevantIntervals(routeWhen);

        for (int j=0; j<getN(); j++) {
            // The size is only an initial capacity; calc fills each list by appending one cell per
            // minute.
            doneScore.put(j, new ArrayList<>(relevantDoneIntervals.get(j).getDuration()));
            initiateScore.put(j, new ArrayList<>(relevantInitIntervals.get(j).getDuration()));
            pauseScore.put(j, new ArrayList<>(relevantPauseIntervals.get(j).getDuration()));
        }

        calc();

        List<ServiceVisit> compactVisits = trace();

        return compactVisits;
    }

    // assuming TW constraints are satified
    private List<Integer> getEarliestStartTimes() {
		// Packs visits back to back from the route start, e.g. from 480 with durations 30 and 60
		// and 15 minutes of travel before visit 1, the starts are 480 and 525.
		ArrayList<Integer> times = new ArrayList<>(getN());
		int t = routeWhen.getFrom();
		for (int j=0; j<getN()-1; j++) {
			times.add( t );
			t += getDuration(j) + getTransport(j+1);
		}
		times.add( t );
		return times;
	}

    // assuming TW constraints are satified
	private List<Integer> getLatestStartTimes() {
		// Packs visits against the route end, e.g. ending at 720 with the visits above, visit 1
		// starts at 660, and visit 0 starts at 660-15-30 = 615.
		LinkedList<Integer> times = new LinkedList<>();
		int t = routeWhen.getTo();
		for (int j=getN()-1; j>=0; j--) {
			t -= getDuration(j);
			times.push( t );
			t -= getTransport(j);
		}

		return new ArrayList<>(times);
	}

	private void findRelevantIntervals(When when) {
		List<Integer> tmin = getEarliestStartTimes();
		List<Integer> tmax = getLatestStartTimes();
        relevantDoneIntervals = new ArrayList<>(getN());
        relevantInitIntervals = new ArrayList<>(getN());
        relevantPauseIntervals = new ArrayList<>(getN());

        for (int j=0; j<getN(); j++) {
            int min = tmin.get(j);
            int max = tmax.get(j);
            // Each interval is built from its start and the span max-min, clamped to zero when the
            // earliest start is later than the latest.
            relevantInitIntervals.add( new When(min, Math.max(0, max-min)) );

            min = tmin.get(j) + getDuration(j);
            // With the example numbers, visit 0 may finish from 510 up to 660-15 = 645; the last
            // visit may finish up to the route end.
            max = j<getN()-1 ? tmax.get(j+1) - getTransport(j+1) : routeWhen.getTo();
            relevantDoneIntervals.add( new When(min, Math.max(0, max-min)) );

	        min = tmin.get(j) + getDuration(j);
	        // Reuses the done upper bound, so with a 30-minute minimum pause, visit 0's pause
	        // interval runs from 510 to 615.
	        max -= pauseMinimumMinutes;
	        relevantPauseIntervals.add( new When(min, Math.max(0, max-min)) );
        }
    }

    private boolean isWithinRelavantPauseInterval(int j, int i) {
    	return relevantPauseIntervals.get(j).contains(i);
    }

    /**
     * The offset is a valid list index only because each calc loop appends cells in ascending
     * minute order, starting at the interval start.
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
     * The new entry records only additionalCostY as its delta, which trace subtracts to find the
     * predecessor's key.
     */
    private Result getResult(Result result, double additionalCostX, double additionalCostY, State lastState, int lastVisit, int duration) {
		return new Result(result.scoreX + additionalCostX, result.scoreY + additionalCostY, additionalCostY, lastState, lastVisit, duration);
	}

	private Result getBest(Collection<Result> list) {
    	return list.stream().min((a,b) -> Double.compare(a.getScore(), b.getScore())).get();
	}

    /**
     * The order matters: done for j reads initiate for j, pause for j reads done for j, and
     * initiate for j reads done and pause for j-1.
     */
    private void calc() {
    	// [j][i]
        for (int j=0; j<getN(); j++) {
            calcInitiate(j);
            calcDone(j);
            calcPause(j);
        }
    }

    /**
     * An empty result means the cost function rejects starting visit j at minute i; the visit's
     * date and duration are kept.
     */
    private Optional<Double> getInitiationCost(int j, int i) {
		ServiceVisit v = visits.get(j);
		return visitCost.cost( v, new WhenDate(v.getDate(), i, v.when().getDuration()) );
	}

    private int getDuration(int j) {
        return visits.get(j).when().getDuration();
    }

    private int getN() {
        return visits.size();
    }

    private int getTransport(int j) {
        return transportUtil.getTransportTimeBefore( visits.get(j).getId() );
    }

    // done[j][i] = min( done[j][i-1] + (0, idle), init[j][i-d] )
	private Map<Double, Result> getDone(int j, int i) {
        if (isWithinRelavantDoneInterval(j, i))
            return doneScore.get(j).get(adjustTimeToRelevantDoneInterval(j, i));
        else
            return Collections.emptyMap();
    }

    /**
     * Looks up the entry under an exact Y key; the result is empty when the minute lies outside
     * the interval or no entry has that key.
     */
    private Optional<Result> getDone(int j, int i, double cost) {
        return Optional.ofNullable( getDone(j, i).get(cost) );
    }

    private void calcDone(int j) {
        When interval = relevantDoneIntervals.get(j);
        for (int i=interval.getFrom(); i<=interval.getTo(); i++)
            calcDone(j, i);
    }

    private void calcDone(int j, int i) {
		ArrayList<Map<Double, Result>> doneScorePerVisit = this.doneScore.get(j);

        // The key is shifted by the same amount added to scoreY, keeping each key equal to its
        // entry's scoreY.
        double cost = j != getN()-1 ? costIdle : 0;
		int duration = getDuration(j);
		// Waiting one more minute, reading the cell for i-1, which the ascending loop has already
		// appended.
		Map<Double, Result> results = getDone(j, i-1).entrySet().stream().collect(Collectors.toMap(e -> e.getKey() + cost, e -> getResult(e.getValue(), 0, cost, State.Done, j, 1)));
        // Finishing the visit that started duration minutes earlier; on an equal Y key the lower
        // scoreX wins.
        getInitiate(j, i-duration).forEach((k, a) -> results.compute(k, (k1, b) -> {
			return b==null || a.scoreX < b.scoreX ? getResult(a, 0, 0, State.Initiate, j, duration) : b;
		}));

        doneScorePerVisit.add(results);
    }


	// initiation[j][i] = min(done[j-1][i-t] + (cost,0), pause[j-1][i-(t+t_pause)] + (cost,0))
    private Map<Double, Result> getInitiate(int j, int i) {
        if (isWithinRelavantInitInterval(j, i))
            return initiateScore.get(j).get(adjustTimeToRelevantInitInterval(j, i));
        else
            return Collections.emptyMap();
    }

    private Optional<Result> getInitiate(int j, int i, double cost) {
        return Optional.of( getInitiate(j, i).get(cost) );
    }

    private void calcInitiate(int j) {

        When interval = relevantInitIntervals.get(j);
        for (int i=interval.getFrom(); i<=interval.getTo(); i++)
            calcInitiate(j, i);
    }

    // i is start of Initiate
    private void calcInitiate(int j, int i) {
		ArrayList<Map<Double, Result>> initiateScorePerVisit = this.initiateScore.get(j);

		int transport = getTransport(j);
		Optional<Double> initCost = getInitiationCost(j, i);

		Map<Double, Result> results;
		if (!initCost.isPresent()) {
			// visit cannot start at this time
			results = Collections.emptyMap();
		} else if (j==0) {
			// initial visit
			results = new HashMap<>();
			// The first visit starts the chain with zero idle score under key 0.0; State.NULL
			// marks where trace stops.
			results.put(0.0, new Result(initCost.get(), 0, 0, State.NULL, -1, 0));
		} else {
			// visit from previous, need to transport
			results = getDone(j-1, i-transport).entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> getResult(e.getValue(), initCost.get(), 0, State.Done, j-1, transport)));
			// Arriving after a pause also needs the minimum pause length before travel; on an
			// equal key the lower total X wins.
			getPause(j-1, i-transport-pauseMinimumMinutes).forEach((k, a) -> results.compute(k, (k1, b) -> {
				return b==null || a.scoreX + initCost.get() < b.scoreX ? getResult(a, initCost.get(), 0, State.Pause, j-1, transport+pauseMinimumMinutes) : b;
			}));
		}

		initiateScorePerVisit.add(results);
    }

    private Map<Double, Result> getPause(int j, int i) {
    	if (isWithinRelavantPauseInterval(j, i))
    		return pauseScore.get(j).get(adjustTimeToRelevantPauseInterval(j, i));
    	else
    		return Collections.emptyMap();
	}

	private Optional<Result> getPause(int j, int i, double cost) {
    	return Optional.of( getPause(j, i).get(cost) );
	}

    private void calcPause(int j) {
        When interval = relevantPauseIntervals.get(j);
        for (int i=interval.getFrom(); i<=interval.getTo(); i++)
            calcPause(j, i);
    }

    // i is start of Pause
    private void calcPause(int j, int i) {
        ArrayList<Map<Double, Result>> pausedScorePerVisit = this.pauseScore.get(j);

        // Entering a pause from a done minute charges costPause once under a shifted key.
        Map<Double, Result> results = getDone(j, i-1).entrySet().stream().collect(Collectors.toMap(e -> e.getKey() + costPause, e -> getResult(e.getValue(), 0, costPause, State.Done, j, 1)));
        // Continuing an existing pause carries the score over unchanged.
        getPause(j, i-1).forEach((k, a) -> results.compute(k, (k1, b) -> {
			return b==null || a.scoreX < b.scoreX ? getResult(a, 0, 0, State.Pause, j, 1) : b;
		}));

        pausedScorePerVisit.add(results);
    }

    /**
     * Traces one schedule per Pareto entry in the final done cell and drops traces that yield no
     * visits.
     */
    public List<List<ServiceVisit>> traceAll() {
    	int i = routeWhen.getTo()-1;
    	int j = getN()-1;

		return getDone(j, i).values().stream().map(this::trace).filter(Objects::nonNull).collect(Collectors.toList());
	}

    private List<ServiceVisit> trace() {
        int i = routeWhen.getTo()-1;
        int j = getN()-1;

        // Picks the entry with the lowest combined score, X plus Y.
        Result best = getBest( getDone(j, i).values() );
        return trace(best);
    }

	/**
	 * Walks predecessor links backwards from the last visit's done cell at the route's final
	 * minute, subtracting each step's Y delta to form the key for the next lookup.
	 */
	private List<ServiceVisit> trace(Result start) {
		LinkedList<ServiceVisit> visits = new LinkedList<>();

		int i = routeWhen.getTo()-1;
		int j = getN()-1;
		double y = start.scoreY;

		Optional<Result> o = Optional.of(start);
		while(i >= routeWhen.getFrom() && j >= 0) {
			// With no entry under the current key, it steps one minute back in the same done table
			// and retries.
			if (!o.isPresent()) {
				i--;
				o = getDone(j, i, y);
			} else {
				Result r = o.get();

				j = r.lastVisit;
				i -= r.duration;
				y -= r.scoreYdelta;

				switch (r.lastState) {
					case Done:
						o = getDone(j, i, y);
						break;

					case Initiate:
						o = getInitiate(j, i, y);

						// Reaching an initiate cell fixes the visit's start at minute i; a copy
						// keeps the visit's duration and properties and is assigned to this route.
						ServiceVisit v = this.visits.get(j);
						WhenDate shifted = new WhenDate( v.when().getLocalDate(), i, v.when().getDuration() );
						Map<String, String> properties = new TreeMap<>( v.getProperties() );
						// A visit moved from another route records its former route id under
						// originRoute.
						if (!routeId.equals( v.getRouteId() ))
							properties.put( "originRoute", v.getRouteId() );
						// Pushing to the front makes the list chronological, because the walk runs
						// from the last visit to the first.
						visits.push( ServiceVisitFactory.createServiceVisit( ServiceVisit.Origin.Calendar, v, routeId, shifted, properties ) );
						break;

					case Pause:
						o = getPause(j, i, y);
						break;

					default:
						// Reached after the first visit's initiate entry, whose predecessor state
						// is NULL.
						return visits;
				}
			}
		}

		// null, not an empty list, signals that no visit was recovered, which traceAll filters
		// out.
		return visits.isEmpty() ? null : visits;
	}

}
