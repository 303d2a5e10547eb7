/*
 * Holds a WGS84 position measurement of type "position" together with an accuracy value and a list
 * of detected transportation modes, both fixed at construction and returned as given by the
 * getters.
 */
package dk.jalrolix.sensing.measurement.iot;

import dk.jalrolix.sensing.measurement.AccuracyMeasurement;
import dk.jalrolix.sensing.measurement.GenericPositionMeasurement;
import dk.jalrolix.sensing.measurement.TransportationModeMeasurement;
import dk.jalrolix.track.position.WGS84Position;

import java.util.List;

public class AndroidLocationMeasurement extends GenericPositionMeasurement implements AccuracyMeasurement, TransportationModeMeasurement {

	public static final String TYPE_ID = "position";
	
	
	/**
	 * Zero when the source JSON had no accuracy field, as AndroidLocationParser sets it.
	 */
	private double accuracy;
	private List<TransportationModeDetection> transportationModeDetections;
	
	public AndroidLocationMeasurement(String id, long timeOfMeasurement,
			String rawData, WGS84Position position, double accuracy,
			List<TransportationModeDetection> transportationModeDetections) {
		super(id, TYPE_ID, timeOfMeasurement, rawData, position);
		this.accuracy = accuracy;
		this.transportationModeDetections = transportationModeDetections;
	}

	@Override
	public double getAccuracy() {
		return accuracy;
	}
	
	@Override
	public List<TransportationModeDetection> getTransportationModeDetections() {
		return transportationModeDetections;
	}

}
