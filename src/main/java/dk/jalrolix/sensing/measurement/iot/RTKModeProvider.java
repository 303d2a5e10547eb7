/*
 * Attaches the fix mode of an RTK location measurement as its only tag, and uses cast to select
 * RTK location measurements from general ones.
 */
package dk.jalrolix.sensing.measurement.iot;

import dk.jalrolix.sensing.activity.MeasurementTag;
import dk.jalrolix.sensing.activity.MeasurementTagProvider;
import dk.jalrolix.sensing.measurement.Measurement;

import java.util.Arrays;
import java.util.List;

public class RTKModeProvider implements MeasurementTagProvider<RTKLocationMeasurement,RTKFixMode> {

	@Override
	public Class<RTKFixMode> getTags() {
		return RTKFixMode.class;
	}

	@Override
	public List<? extends MeasurementTag<RTKFixMode>> getTags(RTKLocationMeasurement m) {
		// The list always holds exactly one tag, built from the measurement's current fix mode.
		return Arrays.asList(new MeasurementTag<RTKFixMode>(m.getFixMode()));
	}

	@Override
	public RTKLocationMeasurement cast(Measurement m) {
		// Any other measurement type yields null instead of a ClassCastException.
		return (m instanceof RTKLocationMeasurement)?(RTKLocationMeasurement) m:null;
	}


}
