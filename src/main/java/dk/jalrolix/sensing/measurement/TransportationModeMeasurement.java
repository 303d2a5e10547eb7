/*
 * A measurement that carries a list of transport mode detections, each a mode with an integer
 * confidence.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.sensing.activity.ActivityPrediction;

import java.util.List;

public interface TransportationModeMeasurement extends Measurement {

	List<TransportationModeDetection> getTransportationModeDetections();
	
	/**
	 * Ties ActivityPrediction to TransportationMode.
	 */
	public static class TransportationModeDetection extends ActivityPrediction<TransportationMode> {
		public TransportationModeDetection(TransportationMode mode, int confidence) {
			super(mode, confidence);
		}
	}

}
