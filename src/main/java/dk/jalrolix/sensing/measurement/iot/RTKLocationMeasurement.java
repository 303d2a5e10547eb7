/*
 * A WGS84 position measurement of type "rtk" whose integer fix mode is mapped to RTKFixMode at
 * construction, with accuracy derived from that mode.
 */
package dk.jalrolix.sensing.measurement.iot;

import dk.jalrolix.sensing.measurement.AccuracyMeasurement;
import dk.jalrolix.sensing.measurement.FixModeMeasurement;
import dk.jalrolix.sensing.measurement.GenericPositionMeasurement;
import dk.jalrolix.track.position.WGS84Position;

public class RTKLocationMeasurement extends GenericPositionMeasurement implements FixModeMeasurement, AccuracyMeasurement {

	public static final String TYPE_ID = "rtk";
	
	private RTKFixMode fixMode;
	
	public RTKLocationMeasurement(String id, long timeOfMeasurement, String rawData, WGS84Position position, int fixMode) {
		super(id, TYPE_ID, timeOfMeasurement, rawData, position);
		this.fixMode = RTKFixMode.getMode(fixMode);
	}
	
	@Override
	public RTKFixMode getFixMode() {
		return fixMode;
	}

	@Override
	public double getAccuracy() {
		// Returns -1 for NoPosition and 2 for every other mode, including INVALID; for example fix
		// mode 4 maps to FixedRTK and gives 2.
		switch (fixMode) {
			case NoPosition:
				return -1;
			default:
				return 2;
		}
	}

}
