/*
 * Panel for transportation mode measurements whose tag provider is a
 * TransportationModePredictionProvider. doPrediction hands the inherited measurements to it, then
 * repaints.
 */
package dk.jalrolix.dispatch.gui.proximity;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.sensing.activity.MeasurementTagProvider;
import dk.jalrolix.sensing.measurement.TransportationMode;
import dk.jalrolix.sensing.measurement.TransportationModeMeasurement;
import dk.jalrolix.sensing.measurement.TransportationModePredictionProvider;

public class TransportationModePanel extends MeasurementTagPanel<TransportationModeMeasurement,TransportationMode>{

	private TransportationModePredictionProvider myProvider;
	
	public TransportationModePanel(ServiceManager serviceManager){
		super(serviceManager,(MeasurementTagProvider)new TransportationModePredictionProvider());
		// This is the same provider the base class holds, kept typed to avoid a cast on each
		// prediction.
		this.myProvider = (TransportationModePredictionProvider)provider;
	}

	@Override
	public void doPrediction(){
		myProvider.doPrediction(measurements);
		repaint();
	}

}
