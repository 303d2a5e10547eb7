/*
 * A MeasurementTagPanel typed on RTKLocationMeasurement and RTKFixMode and built with a new
 * RTKModeProvider; all behaviour comes from the superclass.
 */
package dk.jalrolix.dispatch.map.layers;

import dk.jalrolix.dispatch.gui.proximity.MeasurementTagPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.sensing.measurement.iot.RTKFixMode;
import dk.jalrolix.sensing.measurement.iot.RTKLocationMeasurement;
import dk.jalrolix.sensing.measurement.iot.RTKModeProvider;

public class RTKModePanel extends MeasurementTagPanel<RTKLocationMeasurement, RTKFixMode> {
	public RTKModePanel(ServiceManager serviceManager) {
		super(serviceManager, new RTKModeProvider());
	}
}
