/*
 * Turns a map of timestamped measurements into a time-ordered list of activity segments, then lets
 * callers pull out just the stay segments. buildSegments walks the measurements by ascending
 * timestamp and keeps one open segment. It extends that segment while the detected activity stays
 * the same and, for stays, while the position stays close. Otherwise it closes the segment and
 * opens a new one. The closed segments collect in the segments field, and getStaySegments filters
 * them.
 */
package dk.jalrolix.sensing.visitdetection;

import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.sensing.locationanalysis.VisitActivity;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.PositionMeasurement;
import dk.jalrolix.sensing.measurement.TransportationMode;
import dk.jalrolix.sensing.measurement.TransportationModeMeasurement;
import dk.jalrolix.sensing.measurement.iot.AndroidLocationMeasurement;
import dk.jalrolix.track.position.WGS84Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives measurements and builds activity segments from them.
 * 
 */
public class SegmentBuilder {

	boolean DEBUG = false;
	/**
	 * Segments in the order they were closed; nothing clears this list, so each buildSegments call
	 * appends to the results of earlier calls.
	 */
	private List<ActivitySegment> segments;

	public SegmentBuilder() {
		segments = new ArrayList<ActivitySegment>();
	}

	/**
	 * The deprecated Date hour getters are used only for debug output.
	 */
	@SuppressWarnings("deprecation")
	void buildSegments(Map<Long, PositionMeasurement> measurements) {
		int skipped = 0;

		// Map keys are epoch milliseconds; sorting them makes the walk chronological, which the
		// end-time and 30-second comparisons below depend on.
		ArrayList<Long> sortedkeys = new ArrayList<Long>(measurements.keySet());
		Collections.sort(sortedkeys);
		ActivitySegment currentSegment = null;
		for (Long millis : sortedkeys) {
			Measurement m = measurements.get(millis);
			if (!(m instanceof AndroidLocationMeasurement)) {
				skipped++;
				continue;
			}
			AndroidLocationMeasurement pm = (AndroidLocationMeasurement) m;
			double accuracy = pm.getAccuracy();

			// Positions with an accuracy value above 30 are dropped before they can extend or
			// start a segment.
			if (accuracy > 30.0) {
				skipped++;
				continue;
			}
			// A measurement with no transportation-mode detection is counted as skipped and
			// otherwise ignored.
			if (pm.getTransportationModeDetections().isEmpty()) {
				skipped++;
			} else {
				// Only the first detection in the list decides the activity.
				TransportationMode transportationmode = pm.getTransportationModeDetections().get(0).getActivity();
				VisitActivity type = ActivitySegment.transportationModeToVisitActivity(transportationmode);
				WGS84Position position = pm.getPosition();
				if (currentSegment == null) {
					currentSegment = getNewSegment(millis, millis, type, position);
				} else {
					if (currentSegment.getType() == type) {
						if (type == VisitActivity.Transport) {
							currentSegment.extendEndTimeByNewMeasurement(millis);

						} else { // visit
							// The same-type branch that is not Transport treats the open segment
							// as a stay segment, since getNewSegment creates StaySegment for
							// visits.
							StaySegment currentstaysegment = (StaySegment) currentSegment;
							WGS84Position currentpos = currentstaysegment.getLocation();
							double distance = currentpos.distance2D(position);
							Date d = new Date(millis);
							if (DEBUG) {
								if ((d.getHours() >= 21)) {
									if (d.getHours() >= 21) {
										System.out.println("--- measurement at " + d.getHours() + ":" + d.getMinutes()
												+ "; distance to previous segment: " + distance);
									}
								}
							}

							if (distance <= 15.0) {// previous stay segment's
													// position is within GPS
													// rounding error of new
													// one; average the new
													// position into the
													// segment's position.
								currentSegment.extendEndTimeByNewMeasurement(millis); // type is visit here
								// Folds the new position into the segment's location as a weighted
								// mean, using the segment's measurement count as the weight of the
								// old location.
								currentstaysegment.updatePosition(position);
								
							} else { // position not within GPS rounding error
										// , we have New segment

								if ((millis - currentSegment.getEndtimeEpoch()) < 30000) {// less
																							// than
																							// 30
																							// seconds
																							// since
																							// the
																							// current
																							// segment
																							// ended
									skipped++; // IGNORE HIM
								} else { // new segment
									segments.add(currentSegment);
									if (DEBUG) {
										System.out.println("adding segment: " + currentSegment.getType() + " from "
												+ When.toHourString(currentSegment.getStarttime()) + " to "
												+ When.toHourString(currentSegment.getEndtime()));
									}
									currentSegment = getNewSegment(millis, millis, type, position);
								}
							}
						}
					} else { // currentSegment.getType() != type
						// The same 30-second rule applies when the activity type changes, so brief
						// flips between modes are discarded.
						if ((millis - currentSegment.getEndtimeEpoch()) < 30000) // less
																					// than
																					// 30
																					// seconds
																					// since
																					// the
																					// current
																					// segment
																					// ended
						{
							skipped++; // IGNORE HIM
						} else { // closing off segment; adding first
									// measurement of the next
							segments.add(currentSegment);
							if (DEBUG) {
								System.out.println("adding segment: " + currentSegment.getType() + " from "
										+ When.toHourString(currentSegment.getStarttime()) + " to "
										+ When.toHourString(currentSegment.getEndtime()));
							}
							currentSegment = getNewSegment(millis, millis, type, position);
						}
					}
				}
			}
		}
		// The last open segment is never closed inside the loop, so it is added here; with no
		// usable measurement nothing is added.
		if (currentSegment != null){
			segments.add(currentSegment); 

		}
		if (DEBUG) {
			System.out.println("Created " + segments.size() + " segments");
			System.out.println("Skipped " + skipped + " measurements out of " + measurements.size()
					+ " received\n-----------------");
		}
	}

	/**
	 * Only Visit gets a positioned StaySegment; every other activity becomes a plain
	 * ActivitySegment without a location.
	 */
	private ActivitySegment getNewSegment(long starttime, long endtime, VisitActivity type, WGS84Position position) {
		if (type == VisitActivity.Visit) {
			return new StaySegment(starttime, endtime, position);
		} else { // Transportation
			return new ActivitySegment(starttime, endtime, type);
		}
	}

	/**
	 * Returns a new list each call, with transport segments left out and order kept.
	 */
	public List<StaySegment> getStaySegments() {
		List<StaySegment> staysegments = new ArrayList<StaySegment>();
		for (ActivitySegment s : segments) {
			if (s instanceof StaySegment) {
				staysegments.add((StaySegment) s);
			}
		}

		return staysegments;
	}
}
