/*
 * Tags position measurements with visit predictions taken from a plan of observed visits. Until
 * doPrediction has run, getTags returns its fallback list, which holds every VisitActivity with 0
 * as the second argument. After that, the result plan is searched for an element whose
 * arrival-to-departure range covers the measurement's time. A covering element gives a Visit
 * prediction that carries the element's id and its "HH:mm - HH:mm" span, and no covering element
 * gives Other.
 */
package dk.jalrolix.sensing.locationanalysis;

import dk.jalrolix.sensing.activity.ActivityPrediction;
import dk.jalrolix.sensing.activity.MeasurementTagProvider;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.PositionMeasurement;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ActualVisittimePredictionProvider implements MeasurementTagProvider<PositionMeasurement, VisitActivity> {
    private LocationPlan result;
    TreeMap<Long, List<ActivityPrediction<VisitActivity>>> activities = new TreeMap<Long, List<ActivityPrediction<VisitActivity>>>();

    /**
     * Fallback list built once, with one entry for each VisitActivity value, returned while no
     * result exists.
     */
    private final List<? extends ActivityPrediction<VisitActivity>> all = Stream.of(VisitActivity.values())
            .map(a -> new ActivityPrediction<>(a, 0))
            .collect(Collectors.toList());

    @Override
    public Class<VisitActivity> getTags() {
        return VisitActivity.class;
    }

    public LocationPlan getResult() {
        return result;
    }

    @Override
    public List<? extends ActivityPrediction<VisitActivity>> getTags(PositionMeasurement m) {
        if (result == null)
            return all;
        // Takes any element whose inclusive range holds the timestamp, so overlapping elements
        // make the choice open.
        PlanElement pe = result.getPlanElement(m.getTimeOfMeasurement());
        ActivityPrediction<VisitActivity> prediction;
        if (pe != null) {
            Map<String, String> properties = new TreeMap<String, String>();
            properties.put("visitId", pe.getId());
            properties.put("timeOfDay", pe.getArrival() + " - " + pe.getDeparture());
            prediction = new ActivityPrediction<VisitActivity>(VisitActivity.Visit, 1, properties);
        } else {
            prediction = new ActivityPrediction<VisitActivity>(VisitActivity.Other, 1);
        }
        return Arrays.asList(prediction);
    }

    @Override
    public PositionMeasurement cast(Measurement m) {
        // Other measurement types map to null.
        return (m instanceof PositionMeasurement) ? (PositionMeasurement) m : null;
    }

    /**
     * Replaces any earlier result; the TreeMap hands over its values in ascending key order, which
     * the analysis relies on as time order.
     */
    public void doPrediction(LocationPlan plan, TreeMap<Long, PositionMeasurement> measurements) {
        LocationAnalysis analyser = new LocationAnalysis();
        analyser.initialiseAnalysis(plan, measurements.values());
        result = analyser.run();
    }
}
