package dk.jalrolix.sensing.visitdetection;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.sensing.measurement.PositionMeasurement;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A route assumption is a proposed solution to a detection scenario: All
 * planned visits with a matched, assumed database entry and score. With help of
 * the measurements stored here, an analysis can be performed.
 */
public class RouteAssumption {
	private Map<String, AssumedVisit> assumedVisits;
	private double score;
	private List<PlannedVisit> plannedVisits;
	private Map<Long, PositionMeasurement> measurements = null;
	private long solutionTimeMillis;
	private List<ServiceVisit> serviceVisits;
	private long callcounter;
	private List<ServiceVisit> coveredVisits;

	/**
	 * Each entry is rebuilt as a new AssumedVisit carrying only start, end and planned visit, so
	 * service visit assignments are not carried over and later edits to this copy's visits leave
	 * the source map's entries untouched. The planned visit list is shared, not copied.
	 */
	public RouteAssumption(List<PlannedVisit> plannedVisits, Map<String, AssumedVisit> otherAssumedVisits,
			double score) {
		this(plannedVisits);
		// Copy assumed visits (times and planned visit only)
		for (String visitId : otherAssumedVisits.keySet()) {
			AssumedVisit assumed = otherAssumedVisits.get(visitId);
			assumedVisits.put(visitId,
					new AssumedVisit(assumed.getStarttime(), assumed.getEndtime(), assumed.getPlannedVisit()));
		}
		setScore(score);
	}

	public RouteAssumption(List<PlannedVisit> plannedVisits) {
		// Keys are planned visit ids, plus the id-and-index keys added by
		// matchAssumedVisitsToServiceVisits; TreeMap orders them as strings, not by time.
		assumedVisits = new TreeMap<String, AssumedVisit>();
		// Stays at Double.MAX_VALUE until setScore is called.
		score = Double.MAX_VALUE;
		this.plannedVisits = plannedVisits;
	}

	public Map<String, AssumedVisit> getAssumedVisits() {
		return assumedVisits;
	}

	public void setAssumedVisits(Map<String, AssumedVisit> assumedVisits) {
		this.assumedVisits = assumedVisits;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	@Override
	public String toString() {
		String s = "\n";
		// Sorted by AssumedVisit's own ordering, because the map's string-key order says nothing
		// about visit order.
		ArrayList<AssumedVisit> sortedVisits = new ArrayList<AssumedVisit>(assumedVisits.values());
		Collections.sort(sortedVisits);
		for (AssumedVisit av : sortedVisits) {

			s += av + "\n";
		}
		return s;
	}

	public void setServiceVisitsBackedByMeasurements() {

	}

	public void setMeasurements(Map<Long, PositionMeasurement> measurements) {
		this.measurements = measurements;
	}

	/**
	 * Get a static (non-changing) analysis object which compiles statistics
	 * around this assumed route.
	 */
	public RouteAssumptionAnalysis getAnalysis(LocalDate date) {
		// The analysis gets the live values() view and references, not snapshots. setMeasurements
		// must have been called first; the analysis constructor reads the measurement map's keys.
		RouteAssumptionAnalysis analysis = new RouteAssumptionAnalysis(measurements, assumedVisits.values(), score,
				serviceVisits, this, callcounter);
		return analysis;
	}

	/**
	 * The route assumption will contain service visits with no corresponding
	 * assumed visit. Similarly, it will contain assumed visits with no service
	 * visit. This method will add service visits on top of the found assumed
	 * visits.
	 * 
	 * For each visit, we match the start time according to the first start
	 * time of the first service visit entry. Then, the whole assumed visit time
	 * is divided up among the following service visits in the same ratio as the
	 * service visits durations. If there are two service visits (e.g. 5 and 15
	 * minutes) and the assumed visit is 22 minutes, the ratio is 1:3 between
	 * the two, so the first gets 5.5 minutes (rounded down to 5 minutes) and
	 * the last one ends at the original end time, absorbing rounding errors.
	 */
	public void matchAssumedVisitsToServiceVisits() {
		for (PlannedVisit pv : plannedVisits) {
			// do deal only with the plan we have matched some visits to:
			if (!assumedVisits.containsKey(pv.getId())) {
				continue;
			}
			// A planned visit with exactly one service visit keeps its assumed times unchanged. An
			// empty service visit list throws at get(0).
			if (pv.getServiceVisits().size() < 2) { // should always have 1
													// serviceVisit
				assumedVisits.get(pv.getId()).setServiceVisit(pv.getServiceVisits().get(0));
				continue;
			}
			AssumedVisit av = assumedVisits.get(pv.getId());
			List<AssumedVisit> extras = new ArrayList<AssumedVisit>();
			extras.add(av);
			av.setServiceVisit(pv.getServiceVisits().get(0));
			for (int i = 1; i < pv.getServiceVisits().size(); i++) {
				// The 0,0 times are placeholders; adaptEndStartTimes overwrites them using the
				// first entry's span.
				AssumedVisit newAv = new AssumedVisit(0, 0, pv);
				newAv.setServiceVisit(pv.getServiceVisits().get(i));
				// The key is string concatenation with a separator, e.g. id "P7" with i = 1 gives "P7#1".
				assumedVisits.put(pv.getId() + "#" + i, newAv);
				extras.add(newAv);
			}
			double totalServiceVisitDuration = 0;
			for (ServiceVisit sv : pv.getServiceVisits()) {
				totalServiceVisitDuration += sv.when().getDuration();
			}

			adaptEndStartTimes(extras, totalServiceVisitDuration);
		}
	}

	/**
	 * Splits the first entry's original start-to-end span across all entries in proportion to
	 * their service visit durations. Example: span 600 to 622 (22), durations 5 and 15. The first
	 * gets 600 to 605 (22*5/20 = 5.5, truncated), and the second gets 605 to 621 (16.5 truncated
	 * to 16). The last end is then reset to 622.
	 */
	private void adaptEndStartTimes(List<AssumedVisit> backtoback, double totalServiceVisitDuration) {
		double totalCalculatedDuration = (backtoback.get(0).getDuration());

		// Both values must be read before the loop, since the loop overwrites the first entry's
		// start and end.
		int start = backtoback.get(0).getStarttime();
		int correctEnd = backtoback.get(0).getEndtime();
		for (AssumedVisit av : backtoback) {
			av.setStarttime(start);
			int end = start
					+ (int) (totalCalculatedDuration * (av.getServiceVisit().when().getDuration() / totalServiceVisitDuration));
			av.setEndtime(end);

			start = end;
		}
		backtoback.get(backtoback.size() - 1).setEndtime(correctEnd); // we need
																		// this
																		// to
																		// make
																		// up
																		// for
																		// rounding
																		// errors!

	}

	public void setSolutionTime(long millis) {
		solutionTimeMillis = millis;
	}

	public long getSolutionTime() {
		return solutionTimeMillis;
	}

	public void setServiceVisits(List<ServiceVisit> serviceVisits) {
		this.serviceVisits = serviceVisits;
	}

	public void setRecursiveCalls(long count) {
		this.callcounter = count;
	}

	public void setServiceVisitsCoveredByMeasurements(List<ServiceVisit> visits) {
		this.coveredVisits = visits;
	}

	/**
	 * Return all service visits which had a matching date and were covered by
	 * measurements according to the activity rules for the specific date.
	 */
	public List<ServiceVisit> getCoveredVisits() {
		return coveredVisits;
	}

}
