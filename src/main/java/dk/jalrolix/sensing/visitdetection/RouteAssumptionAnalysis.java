package dk.jalrolix.sensing.visitdetection;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.sensing.measurement.PositionMeasurement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An analysis of a route assumptions, which is by definition "static", meaning
 * it is independent of the state of other variables in the system.
 * 
 */
public class RouteAssumptionAnalysis {
	private Map<Long, PositionMeasurement> measurements;
	private Collection<AssumedVisit> assumedVisits;
	private ArrayList<Long> sortedkeys;
	private int visitsWithGroundtruthCoveredByMeasurements = 0;
	private double score;
	private RouteAssumption routeAssumption;
	private List<ServiceVisit> serviceVisits;
	private long callcounter;
	private int totalSVduration = 0;

	public RouteAssumptionAnalysis(Map<Long, PositionMeasurement> measurements, Collection<AssumedVisit> collection,
			double score, List<ServiceVisit> serviceVisits, RouteAssumption routeAssumption, long callcounter) {
		this.routeAssumption = routeAssumption;
		this.measurements = measurements;
		this.callcounter = callcounter;
		this.serviceVisits = serviceVisits;
		this.score = score;
		this.assumedVisits = collection;
		// Ascending epoch millis, so index 0 is the earliest measurement and the last index is the
		// latest.
		this.sortedkeys = new ArrayList<Long>(measurements.keySet());
		Collections.sort(sortedkeys);

		// This count is the denominator for the wrong-duration percentage and the average duration
		// in toString. Only visits with ground truth inside the measurement window count.
		for (AssumedVisit v : assumedVisits) {
			if (AssumedVisit.doesServiceVisitHaveGroundTruth(v.getServiceVisit()) && isCoveredByMeasurements(v)
					&& isServiceVisitWithinMeasurementInterval(v)) {
				visitsWithGroundtruthCoveredByMeasurements++;
				totalSVduration += v.getGroundTruthFromVisit().getDuration();
			}
		}

	}

	private boolean isCoveredByMeasurements(AssumedVisit v) {
		return true;
	}

	/**
	 * Is the service visit within the measurement interval? This is to make
	 * sure that the first measurement of the day is not after the from-time of
	 * the service visit and the last measurement of the day is not before the
	 * end time of the service visit.
	 */
	@SuppressWarnings("deprecation")
	protected boolean isServiceVisitWithinMeasurementInterval(AssumedVisit v) {
		Date fm = getFirstMeasurement(), lm = getLastMeasurement();
		// Uses the actual (ground truth) times when the service visit has them, otherwise the
		// planned times.
		When visittime = AssumedVisit.doesServiceVisitHaveGroundTruth(v.getServiceVisit()) ? v.getActualWhen()
				: v.getServiceVisit().when();
		// Only the clock time of the first and last measurement matters, as minutes after midnight
		// in the JVM's default time zone. For example, 07:45 gives 465, which is compared against
		// the visit's from/to.
		if (((fm.getHours() * 60 + fm.getMinutes()) <= visittime.getFrom())
				&& ((lm.getHours() * 60 + lm.getMinutes()) >= visittime.getTo())) {
			return true;
		}
		return false;
	}

	/**
	 * Requires at least one measurement; an empty map makes this and getLastMeasurement throw.
	 */
	public Date getFirstMeasurement() {
		return new Date(sortedkeys.get(0));
	}

	public Date getLastMeasurement() {
		return new Date(sortedkeys.get(sortedkeys.size() - 1));
	}

	public int getNumberOfAssumedVisitsWithWrongDuration() {
		int total = 0;
		for (AssumedVisit av : assumedVisits) {
			if (av.plannedVisitHasGroundTruth() && isServiceVisitWithinMeasurementInterval(av)) {
				// The test is strictly greater than 3, so a difference of exactly 3 is not counted
				// as wrong.
				total += (av.getDurationDifference() > 3 ? 1 : 0);
			}
		}
		return total;

	}

	/**
	 * How many percent of assumed visits which have ground truth and which have
	 * enough data coverage in measurements?
	 */
	public int getPercentageOfAssumedVisitsWithWrongDuration() {
		// Truncated toward zero: 2 wrong out of 7 gives 28.57, returned as 28.
		return (int) (100 * (((double) getNumberOfAssumedVisitsWithWrongDuration())
				/ (double) visitsWithGroundtruthCoveredByMeasurements));
	}

	/**
	 * Percent of all service visits matched to a visit (matched to an assumed
	 * visit, that is)
	 */
	public double getMatchedVisitsPercent() {
		// Not capped at 100; it counts every assumed visit, including those split off per service
		// visit.
		return 100.0 * ((double) assumedVisits.size() / (double) serviceVisits.size());
	}

	public int getCumulatedDurationDifference() {
		int total = 0;
		for (AssumedVisit av : assumedVisits) {
			if (av.plannedVisitHasGroundTruth() && isServiceVisitWithinMeasurementInterval(av)) {
				total += av.getDurationDifference();
			}
		}
		return total;
	}

	/**
	 * Unlike the cumulated difference, signed values let over- and under-estimates cancel out.
	 */
	public int getSignedDurationDifference() {

		int total = 0;
		for (AssumedVisit av : assumedVisits) {
			if (av.plannedVisitHasGroundTruth() && isServiceVisitWithinMeasurementInterval(av)) {
				total += av.getSignedDifference();
			}
		}
		return total;
	}

	/**
	 * Same as getCumulatedDurationDifference.
	 */
	public int getAccuracy() {
		return getCumulatedDurationDifference();
	}

	public int getNumberOfFoundVisits() {
		return assumedVisits.size();
	}

	public int getNumberOfServiceVisitsInDayRoute() {
		return serviceVisits.size();
	}

	/**
	 * How many service visits with ground truth are there? Those we can
	 * actually validate.
	 */
	public int getServiceVisitsInDayRouteWithGroundtruthWithinMeasurementInterval() {
		return visitsWithGroundtruthCoveredByMeasurements;
	}

	@Override
	public String toString() {
		String s = "";
		s += "\nFirst/last measurement: " + this.getFirstMeasurement() + " - " + getLastMeasurement();
		s += String.format("\nMatched %d out of %d visits in dayroute (%.1f %%) - score: %.1f", getNumberOfFoundVisits(),
				getNumberOfServiceVisitsInDayRoute(), getMatchedVisitsPercent(), score);
		s += "\nAssumed visits with duration error > 3 minutes: " + getNumberOfAssumedVisitsWithWrongDuration() + " ("
				+ getPercentageOfAssumedVisitsWithWrongDuration() + "% of visits with ground truth and data coverage)";

		s += "\nAssumed visits with duration error > 8 minutes: " + getNumberOfAssumedVisitsWithVeryWrongDuration();

		s += String.format(
				"\nTotal cumulated unsigned duration difference: %d minutes (over %d visits with ground truth and measurement coverage)",
				getAccuracy(), visitsWithGroundtruthCoveredByMeasurements);
		// Guards the average against dividing by zero visits.
		if (visitsWithGroundtruthCoveredByMeasurements > 0) {
			s += String.format("\nAverage service visit duration: %.1f minutes",
					((double) totalSVduration / visitsWithGroundtruthCoveredByMeasurements));
		}
		s += "\nProcessing time in milliseconds: " + routeAssumption.getSolutionTime() + " (recursive calls: "
				+ this.callcounter + ")\n";

		// The full route is appended only when something looks off: a very wrong duration, an
		// incomplete match, or more than 10000 recursive calls.
		if ((getNumberOfAssumedVisitsWithVeryWrongDuration() > 0) || (getMatchedVisitsPercent() < 100.0)
				|| callcounter > 10000) {
			s += this.routeAssumption + "\n"; // details
		}

		return s;

	}

	public int getTotalServiceVisitDuration() {
		return totalSVduration;
	}

	public int getNumberOfAssumedVisitsWithVeryWrongDuration() {
		int total = 0;
		for (AssumedVisit av : assumedVisits) {
			if (av.plannedVisitHasGroundTruth() && isServiceVisitWithinMeasurementInterval(av)) {
				total += (av.getDurationDifference() > 8 ? 1 : 0);
			}
		}
		return total;
	}
}
