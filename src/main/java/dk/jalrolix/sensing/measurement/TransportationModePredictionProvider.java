/*
 * Supplies transport mode tags for measurements from one of three sources: the raw detections
 * stored in each measurement, or one of two period-based predictors built from a whole series.
 * Each doPrediction call moves a counter on modulo 3 and builds the predictor for the new state,
 * and getTags answers from whichever source that counter selects. Starting from zero, successive
 * calls cycle through raw, the first predictor, the second predictor, then raw again.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.sensing.activity.ActivityPeriodPrediction;
import dk.jalrolix.sensing.activity.ActivityPeriodPrediction2;
import dk.jalrolix.sensing.activity.ActivityPrediction;
import dk.jalrolix.sensing.activity.MeasurementTag;
import dk.jalrolix.sensing.activity.MeasurementTagProvider;

import java.util.List;
import java.util.TreeMap;

public class TransportationModePredictionProvider
        implements MeasurementTagProvider<TransportationModeMeasurement, TransportationMode> {

    /**
     * Selects the source: 0 for raw detections, 1 for periodPredection and 2 for
     * periodPredection2. Only doPrediction changes it.
     */
    private int flip;
    private ActivityPeriodPrediction<TransportationModeMeasurement, TransportationMode> periodPredection;
    private ActivityPeriodPrediction2<TransportationModeMeasurement, TransportationMode> periodPredection2;

    @Override
    public Class<TransportationMode> getTags() {
        return TransportationMode.class;
    }

    @Override
    public List<? extends ActivityPrediction<TransportationMode>> getTags(TransportationModeMeasurement m) {
        // States 1 and 2 depend on the matching doPrediction call having run, and look up the
        // prediction by the measurement's time.
        if (flip == 1) {
            return periodPredection.getPrediction(m.getTimeOfMeasurement());
        } else if (flip == 2) {
            return periodPredection2.getPrediction(m.getTimeOfMeasurement());
        } else {
            return m.getTransportationModeDetections();
        }
    }

    @Override
    public TransportationModeMeasurement cast(Measurement m) {
        // A measurement of another kind gives null instead of a ClassCastException.
        return m instanceof TransportationModeMeasurement
                ? (TransportationModeMeasurement) m
                : null;
    }

    public void doPrediction(TreeMap<Long, TransportationModeMeasurement> measurements) {

        // Example: when flip is 2, (2 + 1) % 3 = 0, so this call builds nothing and getTags goes
        // back to raw detections.
        int nextFlip = (flip + 1) % 3;

        // This always reads the raw detections, so the predictors are fed measured values and not
        // this provider's own switched output.
        MeasurementTagProvider<TransportationModeMeasurement, TransportationMode> raw =
                new MeasurementTagProvider<TransportationModeMeasurement, TransportationMode>() {

                    @Override
                    public Class<TransportationMode> getTags() {
                        return TransportationModePredictionProvider.this.getTags();
                    }

                    @Override
                    public List<? extends MeasurementTag<TransportationMode>> getTags(TransportationModeMeasurement m) {
                        return m.getTransportationModeDetections();
                    }

                    @Override
                    public TransportationModeMeasurement cast(Measurement m) {
                        return TransportationModePredictionProvider.this.cast(m);
                    }
                };

            if (nextFlip == 1) {
                // A fresh predictor is built on each pass into state 1, replacing any earlier one.
                this.periodPredection = new ActivityPeriodPrediction<TransportationModeMeasurement, TransportationMode>(raw, 40, 120);
                this.periodPredection.doPrediction(measurements);
            } else if (nextFlip == 2) {
                this.periodPredection2 = new ActivityPeriodPrediction2<TransportationModeMeasurement, TransportationMode>(raw, 40, 120);
                this.periodPredection2.doPrediction(measurements);
            }

        // flip is set only after prediction, so if doPrediction throws, the previous source stays
        // in use.
        flip = nextFlip;
    }
}
