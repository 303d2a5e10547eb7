package dk.jalrolix.sensing.activity;

import dk.jalrolix.sensing.measurement.PositionMeasurement;
import dk.jalrolix.track.position.Position;
import dk.jalrolix.track.position.WGS84Position;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Segments a time-ordered position trail into activities by finding where the trail comes back
 * within 2 m of points at least 5 seconds older.
 */
public class ActivityPredictionUtility {
	
	static final int MAX_LAWN_WIDTH = 300; // meters
	static final double MAX_MOWING_SPEED = 8000; // UNUSED
	static final double MIN_MOWING_SPEED = 3000; // UNUSED
	static final int VECTOR_SAMPLESIZE = 7; // UNUSED
	static final double SPEED_CHANGE_THRESHOLD = 0.2;
	/**
	 * Converted to milliseconds: only points from the last 120 seconds are compared against the
	 * current point.
	 */
	static final int TRAIL_LENGTH_SECONDS = 120;
	static final int SAMPLES_PER_SECOND = 1; // UNUSED
	static final double PARALLEL_THRESHOLD = Math.PI / 8; // angle in radians, within which trail sections are considered parallel // UNUSED
	static final int PARALLEL_VECTOR_PAIRS_THRESHOLD = 5; // UNUSED
	static final double MOWING_WIDTH = 1.0; // meters UNUSED 
	static final int CLOUD_WIDTH_FACTOR = 4; // number of mowers wide for cloud detection. UNUSED
	/**
	 * In milliseconds, like all timestamp differences here.
	 */
	static final int STILL_TIME_THRESHOLD = 5000;
	static final int MINIMUM_ACTIVITY_DURATION = 60000; // an activity must last at least 60 seconds to be recorded
	static final int SPEED_CHANGE_DETECTION_SAMPLESIZE = 10;
	
	class Vector {
		Position location;
		double gradient;
		double speed;
		
		public Vector(Position position, double gradient, double speed) {
			this.location = position;
			this.gradient = gradient;
			this.speed = speed;
		}

		public double getGradient() {
			return gradient;
		}
	}
	
	//Cache of distances between pairs of position measurements, keyed by timestamp
	private static Map<Long, Map<Long, Double>> dMatrix = new TreeMap<>();
	
	/**
	 * Results are cached in a static map keyed by both timestamps, shared by all instances and
	 * never cleared. The pair (t0, t1) is cached separately from (t1, t0).
	 */
	public static double getDistance(PositionMeasurement pm0, PositionMeasurement pm1) {
		long t0 = pm0.getTimeOfMeasurement();
		long t1 = pm1.getTimeOfMeasurement();

		if (!dMatrix.containsKey(t0))
			dMatrix.put(t0, new TreeMap<Long, Double>());

		if (!dMatrix.get(t0).containsKey(t1)) {
			WGS84Position p0 = pm0.getPosition();
			WGS84Position p1 = pm1.getPosition();
			dMatrix.get(t0).put(t1, p0.distance2D(p1));
		}
		return dMatrix.get(t0).get(t1);
	}
	
	/**
	 * Distance per second between the sample at the index and the one before it. For example, 3 m
	 * over 2000 ms gives 1.5. Index 0 has no predecessor and yields 0.
	 */
	public static double getSpeed(TreeMap<Long, PositionMeasurement> measurements, Long[] timestampKeys, int timestampindex) {
		if (timestampindex < 1) return 0;
		PositionMeasurement last = measurements.get(timestampKeys[timestampindex-1]);
		PositionMeasurement current = measurements.get(timestampKeys[timestampindex]);
		return getDistance(last, current) / ((current.getTimeOfMeasurement()-last.getTimeOfMeasurement()) /1000.0);
	}

	private TreeMap<Long, PositionMeasurement> measurements;
	private Long[] timestampKeys;
	
	/**
	 * Keys are copied in TreeMap order, so array indices follow ascending time.
	 */
	public TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> analyze(TreeMap<Long, PositionMeasurement> measurements) {
		this.measurements = measurements;
		
		int i = 0;
		this.timestampKeys = new Long[measurements.size()];
		for (long timestamp: measurements.keySet()) {
			this.timestampKeys[i++] = timestamp;
		}
		
		return detectShifts();
	}
	
	/**
	 * Identifies activities by detecting where the trail loops back on itself
	 * 
	 * Simple algorithm:
	 * Loop through points. 
	 * For each point loop through the previous points of the trail that are at least 5 seconds older
	 * Check if the previous point matches a criteria (currently: distance smaller than 2m)
	 * If yes and the current point is not in a loop, mark that previous point as start of a possible new loop
	 * If no point matches and a loop is ongoing, close the loop as an activity if it lasted long enough.
	 */
	private TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> detectShifts() {
		TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> myActivities = new TreeMap<>();
		
		boolean betweenActivities = true;
		boolean closeToTrail = false;
		
		int lastLoopStartTimestampIndex = -1;
		int lastSpeedChangeTimestampindex = -1;
		double currentSpeedAverage = 0;
		int speedDeviationCounter = 0;

		double distanceThreshold = 2.0;

		int trailStartIndex = 1;
		double maxtimedifference = TRAIL_LENGTH_SECONDS * 1000;

		// With fewer than two measurements the loop never runs and the result is empty.
		for (int trailEndIndex = 1; trailEndIndex < this.timestampKeys.length; trailEndIndex++) {
			long currentTimestamp = this.timestampKeys[trailEndIndex];
			
			while (currentTimestamp - this.timestampKeys[trailStartIndex] > maxtimedifference) trailStartIndex++;
			
			closeToTrail = false;
			
			for (int i = trailStartIndex; i < trailEndIndex; i++) {	
				long previousTimestamp = this.timestampKeys[i];

				// Points are scanned oldest first, so once one is under 5 seconds old, every later
				// one is too.
				if (currentTimestamp - previousTimestamp < STILL_TIME_THRESHOLD) {
					break;
				}

				double d = getDistance(measurements.get(previousTimestamp), measurements.get(currentTimestamp));
				
				if (betweenActivities) {
					if (d < distanceThreshold) {
						betweenActivities = false;
						lastLoopStartTimestampIndex = i;
						lastSpeedChangeTimestampindex = i;
						currentSpeedAverage = calculateSpeedAverage(i, trailEndIndex);
						speedDeviationCounter = 0;
						closeToTrail = true;
						break;
					}
				}
				else { // in an activity, looking to close it
					if (i == trailStartIndex) { // once per current sample
					// check for activity speed change on a regular basis, relative to the average speed of the identified activity
					double speed = getSpeed(measurements, timestampKeys, trailEndIndex);
					
					// The ratio lies in [0, 1]. It is above 0.2 while the current speed is within
					// a factor of five of the average. For example, 1.0 against 4.0 gives 0.25. If
					// both speeds are 0, the ratio is NaN, the test fails and the counter resets.
					if (Math.min(speed,currentSpeedAverage)/Math.max(speed,currentSpeedAverage) < SPEED_CHANGE_THRESHOLD) {
						// Fires on the 11th consecutive qualifying sample.
						if (++speedDeviationCounter > SPEED_CHANGE_DETECTION_SAMPLESIZE) {
							speedDeviationCounter = 0;
							createActivity(lastLoopStartTimestampIndex, trailEndIndex, currentSpeedAverage, myActivities);
							// The new segment starts 10 samples back. Those samples were just
							// tagged by createActivity, and they are retagged when the next
							// segment is created.
							int newstartpoint = trailEndIndex-SPEED_CHANGE_DETECTION_SAMPLESIZE;
							lastLoopStartTimestampIndex = newstartpoint;
							lastSpeedChangeTimestampindex = newstartpoint;
						}
					}
					else {
						speedDeviationCounter = 0;
					}
					
					currentSpeedAverage = updateSpeedAverage(trailEndIndex, lastSpeedChangeTimestampindex, currentSpeedAverage);
					}
					
					if (d < distanceThreshold) {
						closeToTrail = true;
						break;
					}
				}
			}
			
			if (!betweenActivities) {
				if (!closeToTrail){
					betweenActivities = true;	
					// A loop that ends before 60 seconds is dropped without any tags.
					if (currentTimestamp - this.timestampKeys[lastLoopStartTimestampIndex] >= MINIMUM_ACTIVITY_DURATION) {
						createActivity(lastLoopStartTimestampIndex, trailEndIndex, currentSpeedAverage, myActivities);
					}
				}
			}
		}

		return myActivities;
	}

	private void createActivity(int lastLoopStartTimestampIndex, int trailEndIndex, double currentSpeedAverage,
			TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> myActivities) {
		GardeningActivity activity = GardeningActivity.LawnMowing;
		// 5/6 per second equals 3 km/h when distances are in meters.
		if (currentSpeedAverage > 5.0/6.0) activity = GardeningActivity.HedgeCutting; // TODO change from hardcode
		
		// Both ends inclusive. Any earlier predictions at these timestamps are replaced, not
		// merged.
		for (int i = lastLoopStartTimestampIndex; i <= trailEndIndex; i++) {	
			List<ActivityPrediction<GardeningActivity>> l = new LinkedList<>();
			l.add(new ActivityPrediction<GardeningActivity>(activity, 100));
			myActivities.put(this.timestampKeys[i], l);
		}
	}

	private double updateSpeedAverage(int trailEndIndex, int lastSpeedChangeTimestampindex,
			double currentSpeedAverage) {
		// Incremental mean over the samples since the last speed change. For example, an average
		// of 1.0 over 4 samples and a new speed of 2.0 give (4 + 2) / 5 = 1.2.
		int previousSize = trailEndIndex - lastSpeedChangeTimestampindex;
		return (currentSpeedAverage*previousSize + getSpeed(measurements, timestampKeys, trailEndIndex))/(previousSize+1);
	}

	/**
	 * Averages the speeds at indices i through trailEndIndex inclusive. The count is at least 1
	 * whenever i <= trailEndIndex.
	 */
	private double calculateSpeedAverage(int i, int trailEndIndex) {
		double sumspeed = 0;
		for (int j = i; j <= trailEndIndex; j++) {
			sumspeed += getSpeed(measurements, timestampKeys, j);
			
		}
		return sumspeed/(trailEndIndex-i+1);
	}

}
