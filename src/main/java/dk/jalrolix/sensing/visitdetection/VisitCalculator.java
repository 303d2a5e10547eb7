package dk.jalrolix.sensing.visitdetection;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.sensing.measurement.PositionMeasurement;
import dk.jalrolix.track.position.WGS84Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns a day route of GPS measurements into a streak of assumed visits (if any)
 * 
 */

public class VisitCalculator {

	boolean DEBUG = false;
	private long callcounter;
	
	private static final double VISIT_EXTENSION_FACTOR = 1.2;
	public static int ROUGH_DISTANCE_FILTER_METERS = 100;

	public static int FINE_DISTANCE_FILTER_METERS = 60;
	
	public static final int MAX_DISTANCE_ERROR_ON_SAME_LOCATION_METERS = 15;

	
	private static final int MAX_WINDOW_VIOLATION = 70;		// allow this number of minutes of ready/due violation
	private static final int MAX_TIME_CHANGE = 90;		// this difference between ready and due and current ready and due is allowed (max time moves)

	public final static int accuracyThreshold = 30;
	public final static int significanceCount = 5;
	
	public final static long MIN_SEGMENT_LENGTH_MILLIS = 30000;
	public final static int MAX_BACKTOBACK_SLIP = 6; // how much back-to-back visits can move 
	public final static int MAX_DURATION_DIFFERENCE_TARGET = 3; // how much deviation in duration between matched and planned visits
	
	private final static int MIN_VISIT_LENGTH = 4;
	private final static int TRY_EXCLUDING_SEGMENT_THRESHOLD = 10;
	
	public final static int MAX_PERCENTAGE_OF_VISITS_WITH_WRONG_DURATION = 3;
	public final static int VERY_WRONG_DURATION_THRESHOLD = 8;
	

	private final static double ONLY_KEEP_CLOSER_MATCH_FACTOR = 2.; 	// matches to a location must be at most this many times further away than the closest match to be kept
	private final static int WRONG_TIME_MATCHING_VISIT_THRESHOLD = 30; 	// matches to multiple visits at same location are only kept if the time is within this many minutes of the closest one
	
	
	// with more than this many measurements in a segment, the place seen is considered reliable
	private final static int RELIABLE_POSITION_MEASUREMENT_COUNT = 15;

	
	/*
	 * Main entry point of algorithm.
	 * Extracts information needed from day route,
	 * and returns an assessment - the day route prediction.
	 */
	public RouteAssumption doPrediction(DayRoute dr, Map<Long, PositionMeasurement> measurements) {
		
		long timer = System.currentTimeMillis();
		
		List<ServiceVisit> serviceVisits = getServiceVisitsFromDayroute(dr); // turn dayroute into an easier-to-process list
		// Without planned visits, null is returned before any segment is built.
		if (serviceVisits.size() == 0) return null;
		
		SegmentBuilder segmentBuilder = new SegmentBuilder();
		segmentBuilder.buildSegments(measurements); 	// input GPS measurements and build segments
		List<StaySegment> staysegments = segmentBuilder.getStaySegments();
		
		// Do the actual work
		RouteAssumption solution = calculateVisitList(staysegments, measurements, serviceVisits, dr);

		solution.setSolutionTime(System.currentTimeMillis() - timer);

		return solution;
	}

	
	/* 
	 * Turn stay segments into list of assumed visits and return assessment of how likely they correspond to what actually took place
	 */
	public RouteAssumption calculateVisitList(List<StaySegment> allsegments, Map<Long,PositionMeasurement> measurements, List<ServiceVisit> serviceVisits, DayRoute dr) {

		List<PlannedVisit> plannedVisits = PlannedVisit.createPlannedVisitsFromServiceVisits(serviceVisits, TimeUtility.asDate(dr.getDayRouteHeader().getDate()));
		
		Map<Integer, List<PlannedVisit>> segmentmatches = matchSegmentsToVisits(allsegments, plannedVisits); // first step:  match segments to planned visits

		List<StaySegment> segments = postprocessSegments(allsegments, segmentmatches);
		
		if (DEBUG) {
			System.out.println("\nReduced #segments from " + allsegments.size() + " to " + segments.size());
			System.out.println("Working with these segments: ");
			System.out.println(ActivitySegment.segmentsToString(segments, segmentmatches));
		}
		
		// The counter is an instance field and is reset here, so the cap applies to each
		// calculation separately.
		callcounter = 0;
		RouteAssumption routeAssumption = buildRouteAssumption(0, segments, segmentmatches, new TreeMap<String, AssumedVisit>(), plannedVisits, serviceVisits, measurements);
		if (DEBUG) System.out.println(routeAssumption);

		return routeAssumption;
	}


	private RouteAssumption buildRouteAssumption(int i, List<StaySegment> segments,
			Map<Integer, List<PlannedVisit>> segmentmatches,
			TreeMap<String, AssumedVisit> treeMap, List<PlannedVisit> plannedVisits, List<ServiceVisit> serviceVisits, Map<Long,PositionMeasurement> measurements) {

		RouteAssumption routeAssumption = findBestSolutionWithTheseAssumptions(0, segments, segmentmatches, new TreeMap<String, AssumedVisit>(), new RouteAssumption(plannedVisits), plannedVisits);
		
		if (DEBUG) System.out.println("Recursive calls: " + callcounter);
		
		routeAssumption.matchAssumedVisitsToServiceVisits();
		routeAssumption.setServiceVisits(serviceVisits);
		routeAssumption.setMeasurements(measurements);
		routeAssumption.setRecursiveCalls(callcounter);
		
		// add info about which service visits were covered by measurements during the day
		routeAssumption.setServiceVisitsCoveredByMeasurements(findCoveredServiceVisits(serviceVisits, measurements));
		
		return routeAssumption;
	}


	private List<ServiceVisit> findCoveredServiceVisits(
			List<ServiceVisit> serviceVisits,
			Map<Long, PositionMeasurement> measurements) {
		// TODO Implement
		return null;
	}


	/**
	 * Segments without matches are dropped and break any run. Segments with several matches are
	 * kept as they are. A run of consecutive segments matching the same single visit collapses
	 * into one kept segment, which is normally extended.
	 */
	private List<StaySegment> postprocessSegments(List<StaySegment> allsegments, Map<Integer, List<PlannedVisit>> segmentmatches) {
		List<StaySegment> keep = new ArrayList<StaySegment>();
		
		PlannedVisit previousSoloVisitMatch = null;
		
		for (StaySegment s : allsegments) {
			// Every segment has an entry, possibly empty, because matchSegmentsToVisits adds one
			// per segment before matching.
			if (segmentmatches.get(s.getId()).isEmpty()) {
				previousSoloVisitMatch = null;
				continue;
			}
			if (segmentmatches.get(s.getId()).size() > 1) {
				keep.add(s);
				previousSoloVisitMatch = null;
				continue;
			}
			
			// now things get more tricky. There may be groups of segments actually belonging to one single e.g. shopping trip
			
			if (segmentmatches.get(s.getId()).get(0) != previousSoloVisitMatch) {
				keep.add(s);
				previousSoloVisitMatch = segmentmatches.get(s.getId()).get(0);
			} else {
				// we have a consecutive matching visit. Let's see which one is the best fit ..
				if (keep.get(keep.size()-1).getCount() > RELIABLE_POSITION_MEASUREMENT_COUNT && s.getCount() > RELIABLE_POSITION_MEASUREMENT_COUNT) {
					double newdistance = s.getLocation().distance2D(previousSoloVisitMatch.getPosition());
					double currentdistance = keep.get(keep.size()-1).getLocation().distance2D(previousSoloVisitMatch.getPosition());
		
					// Replacement needs both segments to have more than 15 measurements. The kept
					// one must also be more than 3 times as far from the visit as the new one, and
					// more than 15 m away. At 60 m against 10 m, 60 > 30 and 60 > 15, so the new
					// segment replaces it.
					if (currentdistance > newdistance * OUTSIDE_HOUSE_FACTOR && currentdistance > MAX_DISTANCE_ERROR_ON_SAME_LOCATION_METERS) { // replace with this one instead
						keep.set(keep.size()-1,s);
						continue;
					}
				}
				// otherwise just extend the previous
				keep.get(keep.size()-1).extendWithSegment(s);
			}
		}

		return keep;
	}


	private List<ServiceVisit> getServiceVisitsFromDayroute(DayRoute dr) {
		List<ServiceVisit> visits = new ArrayList<ServiceVisit>();

		for (ServiceVisit v : dr.getVisits()) {
			// Deleted and cancelled visits take no part in matching or scoring.
			if (!v.isDeleted() && !VisitLifeCycleState.isCancelled(v)) {	// Don't handle these for now ..
				visits.add(v);
			}
		}
		
		return visits;
	}


	
	private final static double OUTSIDE_HOUSE_FACTOR = 3.;

	/*
	 * 
	 * Main algorithm. Procedure:
	 * 
	 * - For each segment, find matching visits
	 * - Try each combination of the visits
	 * - Score each combination
	 * 
	 * Segments may also be skipped (they may be part of another activity, e.g. shopping between two visits etc)
	 */
	private RouteAssumption findBestSolutionWithTheseAssumptions(int index, List<StaySegment> segmentlist, Map<Integer, List<PlannedVisit>> segmentmatches, Map<String, AssumedVisit> assumedVisits, RouteAssumption bestSolution, List<PlannedVisit> plannedVisits) {
		
		callcounter++;
		
		// The cap counts calls across the whole search. When it is hit, the best route found so
		// far is returned and the remaining branches are cut off.
		if (callcounter > 230000000) {    // limit the number of recursive calls, as the combinations can be very many
			System.out.println(" -- too many recursive calls, all combinations can't be tried");
			return bestSolution;
		}
	
		if (index >= segmentlist.size()) { 	// this was the last segment of the day
			double score = score(assumedVisits, plannedVisits); 
			// A negative score marks the route as invalid, so it can never replace the current
			// best.
			if (score < 0) return bestSolution; // some assumed visit is too short; this route is not valid
			
			// The comparison is strict, so on equal scores the route found first is kept.
			return score < bestSolution.getScore() ? new RouteAssumption(plannedVisits, assumedVisits, score) : bestSolution;
		}
		

		StaySegment segment = segmentlist.get(index);
		
		if (segmentmatches.get(segment.getId()).isEmpty()) { // no visits match this segment, try next segment ..
		
			bestSolution = findBestSolutionWithTheseAssumptions(index+1, segmentlist, segmentmatches, assumedVisits, bestSolution, plannedVisits); 
			
		} else {

			boolean timeIsCloseToAtLeastOneMatchingVisit = false;
		
			for (PlannedVisit v : segmentmatches.get(segment.getId())) {	
				// Once a segment is bound to a visit, only that visit is tried for it.
				if (segment.getBoundMatchIfAny() != null && !segment.getBoundMatchIfAny().equals(v.getId())) continue; // if destination of one visit was previously assumed by user, other visits with the same destination cannot be considered
				
				// Try to see if time matches up - if it does, don't try skipping the segment if set too low
				if (segment.getStarttime() - v.when().getTo() <= TRY_EXCLUDING_SEGMENT_THRESHOLD && v.when().getFrom() - segment.getEndtime() <= TRY_EXCLUDING_SEGMENT_THRESHOLD) {
					timeIsCloseToAtLeastOneMatchingVisit = true;
				}

				AssumedVisit originalAssumedVisit = null;
				
				// The map is shared by the whole recursion, so every change made before the
				// recursive call is undone after it. Otherwise sibling branches would see
				// assumptions from a branch already explored.
				if (assumedVisits.containsKey(v.getId())) {	// two segments matching the same visit ..
					originalAssumedVisit = assumedVisits.get(v.getId());
					// The merged visit spans from the earlier start to the later end. An existing
					// 640-700 combined with a segment 600-630 becomes 600-700, which includes the
					// gap between them.
					assumedVisits.put(v.getId(), new AssumedVisit(Math.min(segment.getStarttime(), originalAssumedVisit.getStarttime()), Math.max(segment.getEndtime(), originalAssumedVisit.getEndtime()), v)); // extend
					if (visitsOverlap(assumedVisits)) { // skip if the combined visit overlaps with another assumed visit
						// The extension is rolled back before skipping, so the map is left as it
						// was found.
						assumedVisits.put(v.getId(), originalAssumedVisit);
						continue;
					}
				} else {
					assumedVisits.put(v.getId(), new AssumedVisit(segment, v));
				}
				
				bestSolution = findBestSolutionWithTheseAssumptions(index+1, segmentlist, segmentmatches, assumedVisits, bestSolution, plannedVisits); // try this assumption

				if (originalAssumedVisit != null) {
					assumedVisits.put(v.getId(),originalAssumedVisit);	// restore map
				} else {
					assumedVisits.remove(v.getId());
				}
			}
			
			// now, try other options than to assume that this segment needs to match the visit, e.g. subtract short segments
			if (!timeIsCloseToAtLeastOneMatchingVisit || segmentmatches.get(segment.getId()).size() < 2) {
				// unless this is a segment user has got bound to a match since earlier
				if (segment.getBoundMatchIfAny() == null) {
					bestSolution = findBestSolutionWithTheseAssumptions(index+1, segmentlist, segmentmatches, assumedVisits, bestSolution, plannedVisits); // try solution without visit
				}
			}
		}
		return bestSolution;
	}


	/*
	 * Scores the current assumed visit structure. Lower is better.
	 * Penalizes unmatched planned visits, duration differences and start time deviations.
	 */
	private double score(Map<String, AssumedVisit> assumedVisits, List<PlannedVisit> plannedVisitList) {
		double penalty = 0;
		
		List<PlannedVisit> plannedVisits = plannedVisitList;
		
		for (AssumedVisit av : assumedVisits.values()) {
			// Any assumed visit with a duration below 1 rejects the whole candidate route.
			if (av.getDuration() < 1) return -1; // shouldn't be able to happen .. but, well.
		}
		
		// Each missed planned visit costs 30000. That equals 300 units of total duration
		// difference (weight 100) or 600 units of total start deviation (weight 50).
		penalty = 30000 * countUnmatchedPlannedVisits(assumedVisits, plannedVisits);	// then the smaller the total time difference the better .. 
		
		penalty += 100 * getDurationDifference(assumedVisits, plannedVisits);
		penalty += 50 * scoreVisitTimes(assumedVisits); 										// match start time of visits and segments

		
		if (DEBUG) {
			System.out.println("Scoring this route candidate of assumed visits:");
			ArrayList<AssumedVisit> sortedVisits = new ArrayList<AssumedVisit>(assumedVisits.values());
			Collections.sort(sortedVisits);
			for (AssumedVisit v : sortedVisits) {
				System.out.print("[" + When.toHourStringLeadingZero(v.getStarttime()) + " - " + When.toHourStringLeadingZero(v.getEndtime()) + "]: ");
				System.out.println(v.getPlannedVisit().getCustomerNames());
			}
			System.out.println("score: " + penalty + "\n");
		}

		return penalty;  	// end up picking the lowest score
	}

	private double scoreVisitTimes(Map<String, AssumedVisit> assumedVisits) {
		
		double starttimeDeviation = 0.;
		
		for (AssumedVisit av : assumedVisits.values()) {
			// Only the start is compared, against the start of the planned window. Ends are
			// covered by the duration difference.
			long deviation = Math.abs(av.getStarttime() - av.getPlannedVisit().when().getFrom());
			starttimeDeviation += deviation;
		}


		return starttimeDeviation;
	}

	private double getDurationDifference(Map<String, AssumedVisit> assumedVisits,
			List<PlannedVisit> plannedVisits) {
		//  Sum of duration differences between planned and assumed visits

		double d = 0;
		
		for (AssumedVisit av : assumedVisits.values()) {
			d += Math.abs(av.getDuration() - av.getPlannedVisit().when().getDuration());
		}
		
		return d;
	}

	private boolean visitsOverlap(Map<String, AssumedVisit> assumedVisits) {
		ArrayList<AssumedVisit> sortedVisits = new ArrayList<AssumedVisit>(assumedVisits.values());
		Collections.sort(sortedVisits);

		int currentTime = 0;
		for (AssumedVisit v : sortedVisits) {
			// A visit starting exactly at the previous one's end does not count as overlap.
			if (v.getStarttime() < currentTime) {
				return true;
			}
			currentTime = v.getEndtime();				
		}
		
		return false;
	}

	private int countUnmatchedPlannedVisits(Map<String, AssumedVisit> assumedVisits, List<PlannedVisit> plannedVisits) {
		int missed = 0;
		
		for (PlannedVisit v : plannedVisits) {
			if (!assumedVisits.containsKey(v.getId())) {
				missed++;
			}
		}
		
		return missed;
	}

	/* 
	 * Match segments to visits, return a map matching visits to segments
	 */
	private Map<Integer, List<PlannedVisit>> matchSegmentsToVisits(List<StaySegment> segments, List<PlannedVisit> plannedVisits) {
		
		Map<Integer, List<PlannedVisit>> segmentmatches = new TreeMap<Integer, List<PlannedVisit>>();

		// multimatches can be either more people at the same address (e.g. a farm), or several places with similar address so cannot tell them apart
		Map<String, List<StaySegment>> segmentsMatchingThisPlannedVisit = new TreeMap<String, List<StaySegment>>();
		
		for (StaySegment s : segments) {
			
			if (DEBUG) System.out.println("\nMATCHING SEGMENT?: " + When.toHourString(s.getStarttime()) + " - " + When.toHourString(s.getEndtime()));
			
			
			segmentmatches.put(s.getId(), new ArrayList<PlannedVisit>());
			
			for (PlannedVisit v : plannedVisits) {
				
				// Matching is by distance only, within the rough 100 m filter. Time is handled
				// later by scoring and by the same-address filter.
				if (matchesVisit(s, plannedVisits, v)) {
					segmentmatches.get(s.getId()).add(v);
					if (DEBUG) System.out.println("segment " + s.getId() + " matches visit at " + v.getCustomerNames() + " starting at " + v.when());
					
					if (!segmentsMatchingThisPlannedVisit.containsKey(v.getId())) {
						segmentsMatchingThisPlannedVisit.put(v.getId(), new ArrayList<StaySegment>());	
					}
					segmentsMatchingThisPlannedVisit.get(v.getId()).add(s);
				}
			}
			
			// The location filter runs first. The time filter then only sees the candidates that
			// survived it, grouped by address.
			if (segmentmatches.get(s.getId()).size() > 1) { 	// filter out matches that are far away compared to the nearest location
				segmentmatches.put(s.getId(), filterLocationMatches(s, segmentmatches.get(s.getId())));
			}
			
			if (segmentmatches.get(s.getId()).size() > 1) {
				segmentmatches.put(s.getId(), filterSameLocationDifferentTimesMatches(s, segmentmatches.get(s.getId())));
			}		
			
		}
		
		// post method, convey for each planned visit which segments match - in case someone selects those matches, no risk of double matching
		for (String pv : segmentsMatchingThisPlannedVisit.keySet()) {
			if (segmentsMatchingThisPlannedVisit.get(pv).size() == 1) 
				segmentsMatchingThisPlannedVisit.get(pv).get(0).setMatchingVisitIsOnlyMatchedByMe(pv);
		}
		
		if (DEBUG) {
			System.out.println(ActivitySegment.segmentsToString(segments, segmentmatches)); 
		}
		
		return segmentmatches;
	}

	/**
	 * Candidates are kept if they are within twice the nearest distance or within 15 m. Of those,
	 * the ones within 60 m are preferred, falling back to the wider set if none is that close.
	 * With the nearest at 40 m, candidates up to 80 m pass the first step, and then only those at
	 * 60 m or less remain.
	 */
	private List<PlannedVisit> filterLocationMatches(StaySegment s, List<PlannedVisit> visits) {
		
		WGS84Position location = visits.get(0).getPosition();
		
		// don't filter if all locations are the same
		boolean sameLocation = true;
		for (PlannedVisit v : visits) {
			if (v.getPosition() != location) {
				sameLocation = false;
				break;
			}
		}
		if (sameLocation) {
			return visits;
		}
		
		List<PlannedVisit> firstfilter = new ArrayList<PlannedVisit>();
		double mindist = Double.MAX_VALUE;
		for (PlannedVisit v : visits) {
			double distance = s.getLocation().distance2D(v.getPosition());
			// This takes the minimum over all candidates. It is never larger than any single
			// distance, so the first filter always keeps at least the nearest one.
			if (distance <= mindist) mindist = distance;
		}
		
		for (PlannedVisit v : visits) {
			double distance = s.getLocation().distance2D(v.getPosition());
			if (distance <= mindist*ONLY_KEEP_CLOSER_MATCH_FACTOR || distance <= MAX_DISTANCE_ERROR_ON_SAME_LOCATION_METERS) firstfilter.add(v);
		}
		
		
		List<PlannedVisit> filteredVisits = new ArrayList<PlannedVisit>();
		
		for (PlannedVisit v : firstfilter) {
			double distance = s.getLocation().distance2D(v.getPosition());
			if (distance <= FINE_DISTANCE_FILTER_METERS) {
				filteredVisits.add(v);
			}
		}
		if (filteredVisits.size() > 0) return filteredVisits;
		
		return firstfilter;
	}
	
	private List<PlannedVisit> filterSameLocationDifferentTimesMatches(StaySegment s, List<PlannedVisit> visits) {
		
		// for several planned visits at the same address, only keep those closest in time to the segment
		
		Map<String, List<PlannedVisit>> positionMatches = new TreeMap<String, List<PlannedVisit>>();
		
		if (DEBUG) System.out.println("multimatch segment: " + When.toHourStringLeadingZero(s.getStarttime()) + " - " + When.toHourStringLeadingZero(s.getEndtime()));
		
		for (PlannedVisit v : visits) {
			if (!positionMatches.containsKey(v.getAddress())) {
				positionMatches.put(v.getAddress(), new ArrayList<PlannedVisit>());
			}		
			positionMatches.get(v.getAddress()).add(v);
		}
		
		List<PlannedVisit> filteredVisits = new ArrayList<PlannedVisit>();
		
		for (List<PlannedVisit> matchingVisitsAtSameLocation : positionMatches.values()) {
			
			int minTimeDifference = Integer.MAX_VALUE;
			for (PlannedVisit pv : matchingVisitsAtSameLocation ) {
				// The window midpoint uses integer division. For a segment starting at 600 and
				// visits with midpoints 590 and 700, the differences are 10 and 100. Since 100 >
				// 10 + 30, the second visit is dropped.
				int timediff = Math.abs(s.getStarttime() - (pv.when().getTo() + pv.when().getFrom())/2); 
				if (timediff < minTimeDifference) minTimeDifference = timediff;
			}
			
			for (PlannedVisit pv : matchingVisitsAtSameLocation ) {
				int timediff = Math.abs(s.getStarttime() - (pv.when().getTo() + pv.when().getFrom())/2);
				if (DEBUG) System.out.println(String.format("%s: best: %d; this one: %d", pv.when().toHourIntervalLeadingZero(), minTimeDifference, timediff));
				// Each address group keeps at least the visit closest in time, so a group never
				// ends up empty.
				if (timediff <= minTimeDifference + WRONG_TIME_MATCHING_VISIT_THRESHOLD) {
					filteredVisits.add(pv);
				} else {
					if (DEBUG) System.out.println("Not keeping this one");
				}
			}
		}

		return filteredVisits;
	}
	
	
	private boolean matchesVisit(StaySegment s, List<PlannedVisit> plannedVisits, PlannedVisit v) {
		
		WGS84Position customerPosition = v.getPosition();
		double distance = s.getLocation().distance2D(customerPosition);
		if (DEBUG) System.out.println(".. against " + v.getCustomerNames());
		
		if (distance > ROUGH_DISTANCE_FILTER_METERS) {
			if (DEBUG) System.out.println("...wrong location, distance is " + distance);
			return false;
		}
		if (DEBUG) System.out.println(" ... location within rough filter: " + distance);
		
		return true;
	}

}
