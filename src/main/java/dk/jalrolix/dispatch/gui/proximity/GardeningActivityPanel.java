/*
 * Shows gardening activity tags for position measurements, using the tag panel's drawing and
 * tooltips; the typed provider reference is kept so prediction can run directly.
 */
package dk.jalrolix.dispatch.gui.proximity;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.sensing.activity.GardeningActivity;
import dk.jalrolix.sensing.activity.GardeningActivityPredictionProvider;
import dk.jalrolix.sensing.activity.MeasurementTagProvider;
import dk.jalrolix.sensing.measurement.PositionMeasurement;

public class GardeningActivityPanel extends MeasurementTagPanel<PositionMeasurement, GardeningActivity> {

	private GardeningActivityPredictionProvider myProvider;
	
	public GardeningActivityPanel(ServiceManager serviceManager,
	    GardeningActivityPredictionProvider predictionProvider) {
	    
	    super(serviceManager, (MeasurementTagProvider) predictionProvider);
	    myProvider = predictionProvider;
	    
    }

	@Override
	public void doPrediction() {

		// Runs the provider over every loaded measurement, not only the visible slice; the repaint
		// shows the new tags, because painting asks the provider for each measurement's tags.
		myProvider.doPrediction(measurements);
		repaint();

	}

}
