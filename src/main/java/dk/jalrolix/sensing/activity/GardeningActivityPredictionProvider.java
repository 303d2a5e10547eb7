/*
 * Serves gardening-activity tags for each position measurement from grid-based predictions.
 * doPrediction runs GridAnalysis over the measurements, then advances a mode counter through 0, 1
 * and 2. In modes 1 and 2 it also runs one of two period predictors over the raw results, and
 * getTags answers from whichever view the current mode selects.
 */
package dk.jalrolix.sensing.activity;

import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.PositionMeasurement;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GardeningActivityPredictionProvider implements MeasurementTagProvider<PositionMeasurement, GardeningActivity> {

	TreeMap<Long, List<ActivityPrediction<GardeningActivity>>> activities = new TreeMap<>();
	/**
	 * Fallback answer before any prediction exists, with every activity at probability 0.
	 */
	private final List<? extends ActivityPrediction<GardeningActivity>> all = Stream.of(GardeningActivity.values()).map(a -> new ActivityPrediction<GardeningActivity>(a, 0)).collect(Collectors.toList());
	private ActivityPeriodPrediction<PositionMeasurement, GardeningActivity> periodPredection;
	private ActivityPeriodPrediction2<PositionMeasurement, GardeningActivity> periodPredection2;
	private int flip = 0;
	
	@Override
	public Class<GardeningActivity> getTags() {
		return GardeningActivity.class;
	}

	@Override
	public List<? extends ActivityPrediction<GardeningActivity>> getTags(PositionMeasurement m) {
		if (activities.isEmpty()) return all;
		else {
			if (flip==1) return periodPredection.getPrediction(m.getTimeOfMeasurement());
			if (flip==2) return periodPredection2.getPrediction(m.getTimeOfMeasurement());
			// Mode 0 returns the raw grid results, or an empty list for a timestamp with no
			// prediction.
			return activities.getOrDefault(m.getTimeOfMeasurement(), Arrays.asList());
		}
	}

	@Override
	public PositionMeasurement cast(Measurement m) {
		return (m instanceof PositionMeasurement) ? (PositionMeasurement)m : null;
	}
		
	public void doPrediction(TreeMap<Long, PositionMeasurement> measurements) {
		
		activities = new GridAnalysis().analyze(measurements);
		
		// Exposes the raw grid results to the period predictors as a tag provider, reading the
		// activities field at each call.
		MeasurementTagProvider<PositionMeasurement, GardeningActivity> raw = new MeasurementTagProvider<PositionMeasurement, GardeningActivity>(){

			@Override
			public Class<GardeningActivity> getTags() {
				return GardeningActivityPredictionProvider.this.getTags();
			}

			@Override
			public List<? extends MeasurementTag<GardeningActivity>> getTags(PositionMeasurement m) {
				return GardeningActivityPredictionProvider.this.activities.getOrDefault(m.getTimeOfMeasurement(), Arrays.asList());
			}

			@Override
			public PositionMeasurement cast(Measurement m) {
				return GardeningActivityPredictionProvider.this.cast(m);
			}
			
		};
				
		// Successive calls cycle through 1, 2, 0, 1 and so on; in mode 0 no period predictor is
		// built and the raw results are served.
		int nextFlip = (flip + 1) % 3;
		
		if (nextFlip == 1) {
			periodPredection = new ActivityPeriodPrediction<>(raw, 40, 120);
			periodPredection.doPrediction(measurements);
		} else if (nextFlip == 2) {
			periodPredection2 = new ActivityPeriodPrediction2<>(raw, 40, 120);
			periodPredection2.doPrediction(measurements);
		}
		// Set only after the chosen predictor has run, so getTags never selects a predictor that
		// has not been built.
		flip = nextFlip;
	}

}
