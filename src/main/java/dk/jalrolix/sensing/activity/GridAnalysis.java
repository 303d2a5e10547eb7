/*
 * Places every position measurement on a GeoGrid, then scores each timestamp for lawn mowing,
 * hedge cutting and moving. analyze must run first, because it fills the grid, the
 * timestamp-to-cell map and the index array that every score reads. Each activity pairs a speed
 * score with a grid score, and combineProbabilities merges the pair into one integer probability.
 */
package dk.jalrolix.sensing.activity;

import dk.jalrolix.sensing.measurement.PositionMeasurement;
import dk.jalrolix.track.position.WGS84Position;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class GridAnalysis {

	private GeoGrid grid;
	private TreeMap<Long, PositionMeasurement> measurements;
	private Long[] timestampKeys;

	public TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> analyze(
			TreeMap<Long, PositionMeasurement> allmeasurements) {
		double scaleFactor = 1.0;
		this.grid = new GeoGrid(scaleFactor);
		this.measurements = allmeasurements;
		this.timestampKeys = new Long[allmeasurements.size()];

		int i = 0;
		for (long timestamp : allmeasurements.keySet()) {
			this.grid.addHit(timestamp, measurements.get(timestamp));
			this.timestampKeys[i++] = timestamp;
		}
		
		//statistics
		
		int t = 0;
		for (GeoGrid.Cell c : grid.getAllCells()) {
				if (c.getHitcount() > 1) t++;
			}

		return estimateActivities();
	}

	private TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> estimateActivities() {
		TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> myActivities = new TreeMap<>();

		// Each timestamp receives three predictions, added in the order lawn mowing, hedge
		// cutting, moving.
		for (int i = 0; i < timestampKeys.length; i++) {
			estimateLawnMowing(i, myActivities);
			estimateHedgeCutting(i, myActivities);
			estimateMoving(i, myActivities);
		}

		return myActivities;
	}

	private void estimateMoving(int i, TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> myActivities) {
		GardeningActivity activity = GardeningActivity.Moving;
		List<Double> probsum = new LinkedList<>();
		GeoGrid.Cell cell = grid.getCell(timestampKeys[i]);
		// Bounds are in distance per second, and 8*100/360 equals 8/3.6, so metre distances make
		// this 8 km/h.
		probsum.add(getSpeedScore(i, 8.0*100.0/360.0, 100)); // 8 km/h
		// The cell always holds this measurement's own hit, so one visit scores 100 and four hits
		// score 25.
		probsum.add(100.0/cell.getHitcount());
		combineProbabilities(70, 2, probsum, myActivities, i, activity);
	}

	private void estimateHedgeCutting(int i, TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> myActivities) {
		GardeningActivity activity = GardeningActivity.HedgeCutting;
		List<Double> probsum = new LinkedList<>();
		GeoGrid.Cell cell = grid.getCell(timestampKeys[i]);
		// With a lower bound of 0 the too-slow branch never runs, so only speeds above 0.19 lose
		// score.
		probsum.add(getSpeedScore(i, 0, 0.19));
		// Grows with revisits: 1 hit gives 0, 4 hits give 50 and 100 hits give 90.
		probsum.add(100.0 - 100.0/Math.pow(cell.getHitcount(), 0.5));
		combineProbabilities(70, 2, probsum, myActivities, i, activity);
	}

	private void estimateLawnMowing(int i, TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> myActivities) {
		GardeningActivity activity = GardeningActivity.LawnMowing;
		List<Double> probsum = new LinkedList<>();
		probsum.add(getSpeedScore(i, 3.0*100.0/360.0, 8.0*100.0/360.0)); // 3 to 8 km/h
		probsum.add(getCoverageScore(timestampKeys[i]));
		combineProbabilities(30, 2, probsum, myActivities, i, activity);
	}

	/** needs to fulfill {minNumber} scores above cutoff to be added with the average score. Otherwise added to activity set with a fifth of the average score
	 */
	private void combineProbabilities(int cutoff, int minNumber, List<Double> probsum,
			TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> myActivities, int i,
			GardeningActivity activity) {

		int overCutoff = 0;
		double sum = 0;
		
		for (double d: probsum) {
			if (d>cutoff) overCutoff++;
			sum += d;
		}
		
		// Example with cutoff 30: scores 100 and 30 give one score over the cutoff, since 30 is
		// not above it, so the result is (int)(130/10) = 13; scores 100 and 50 give 75.
		if (overCutoff < minNumber)
				addActivity(myActivities, timestampKeys[i], activity, (int)(sum/(5*probsum.size())));
		else {
			addActivity(myActivities, timestampKeys[i], activity, (int)(sum/(probsum.size())));
		}
	}

	private double getHitcountScore(GeoGrid.Cell cell) {
		int hitcount = cell.getHitcount();
		return 100.0/getHitCountPenaltyFactor(hitcount);
	}

	private double getSpeedScore(int i, double minspeed, double maxspeed) {
		double speed = ActivityPredictionUtility.getSpeed(measurements, timestampKeys, i);
		// Example with the lawn mowing bounds 0.83 to 2.22: speed 0.5 scores 50*0.5/0.83, about
		// 30, and speed 4.44 scores 25; index 0 has speed 0.
		if (speed < minspeed) {
			return 50.0 * (speed/minspeed);  // too slow
		}
		if (speed > maxspeed) {
			return 50.0 * (maxspeed / speed);  // too fast 
		}
		return 100;
	}

	/**
	 * Counts, in each of the four straight directions, how many consecutive
	 * neighbouring cells have been visited. Forms a score between 0 and 100,
	 * which is 0 unless at least three directions have visited neighbours,
	 * and which grows with the shortest and the mean run length.
	 */
	public double getCrossScore(GeoGrid.Cell c) {
		int x = c.getX();
		int y = c.getY();
		List<Integer> straightHits = new LinkedList<>();

		boolean hitfound = true;
		// getXY creates an empty cell at the first unvisited coordinate, so each scan stops there
		// and records how many visited cells came before it.
		for (int i = 1; hitfound; i++) {
			if (grid.getXY(x + i, y).getHitcount() == 0) {
				straightHits.add(i - 1);
				hitfound = false;
			}
		}

		hitfound = true;
		for (int i = 1; hitfound; i++) {
			if (grid.getXY(x - i, y).getHitcount() == 0) {
				straightHits.add(i - 1);
				hitfound = false;
			}
		}

		hitfound = true;
		for (int i = 1; hitfound; i++) {
			if (grid.getXY(x, y + i).getHitcount() == 0) {
				straightHits.add(i - 1);
				hitfound = false;
			}
		}

		hitfound = true;
		for (int i = 1; hitfound; i++) {
			if (grid.getXY(x, y - i).getHitcount() == 0) {
				straightHits.add(i - 1);
				hitfound = false;
			}
		}

		double score;
		int over = 0;
		double sum = 0;
		double minimum = 10000000;
		System.out.println(straightHits);
		for (int n : straightHits) {
			if (n > 0) over++;
			sum += n;
			if (n < minimum)
				minimum = n;
		}
		// Three runs above zero make the sum at least 3, so mean is never 0 here. Example: runs 2,
		// 3, 1, 0 give 100 - 20 - 10/2.25, about 75.6.
		if (over >= 3) {
			double mean = sum / 4.0;
			score = 100 - 20.0 / ((1 + minimum) * (1 + minimum)) - 10.0 / (mean * mean);
		} else {
			score = 0;
		}
		return score;
	}
	

	private double getCoverageScore(long t) {
		double sum = 0;
		int radius = 3;
		// Scans the 48 cells around the own cell but not the own cell itself, so hits sharing this
		// cell are not counted.
		List<GeoGrid.Cell> neighbors = grid.getSurroundingCells(grid.getCell(t), radius);
		WGS84Position current = measurements.get(t).getPosition();
		
		for (GeoGrid.Cell n: neighbors) {
			List<GeoGrid.CellHit> hits = n.getHits();
			for (GeoGrid.CellHit hit: hits) {
				if (hit.getPositionMeasurement().getPosition().distance2D(current) < 5.0) sum++;
			}
		}
		
		// Both branches give 50 at 10 close hits; 4 hits score 20 and 19 hits score 95.
		double th = 10.0;
		if (sum >= th) {
			return 100.0 - 50.0/(sum-th+1);
		} else {
			return 50.0*(sum/th);
		}
		
	}

	private double getHitCountPenaltyFactor(int hitcount) {
		return (hitcount < 2) ? 1 : 100;
	}

	void addActivity(TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> myActivities, long timestamp,
			GardeningActivity activity, int probability) {
		// Appends to any existing list, so the three estimators' predictions accumulate for the
		// timestamp.
		List<ActivityPrediction<GardeningActivity>> l = myActivities.getOrDefault(timestamp, new LinkedList<>());
		l.add(new ActivityPrediction<GardeningActivity>(activity, probability));
		myActivities.put(timestamp, l);
	}

}
