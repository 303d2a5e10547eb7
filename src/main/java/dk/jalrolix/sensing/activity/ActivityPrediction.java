/*
 * Tags a measurement with an activity, an integer confidence and a string property map. The
 * two-argument form starts with an empty sorted map, and getProperties returns whichever map was
 * stored, passed in or created.
 */
package dk.jalrolix.sensing.activity;

import java.util.Map;
import java.util.TreeMap;

public class ActivityPrediction<E extends Enum<?>> extends MeasurementTag<E> {

    private int confidence;
    private Map<String, String> properties;
    
    public ActivityPrediction(E activity, int confidence) {
        this(activity, confidence, new TreeMap<>());
    }
    
    public ActivityPrediction(E activity, int confidence, Map<String, String> properties) {
        super(activity);
        this.confidence = confidence;
        this.properties = properties;
    }
    
    public int getConfidence() {
        return confidence;
    }
    
    public Map<String, String> getProperties() {
        return properties;
    }

}
