/*
 * An ArrayList of measurements that also records a type label. The label is set once, and the list
 * starts as a copy of the given collection.
 */
package dk.jalrolix.sensing.measurement;

import java.util.ArrayList;
import java.util.Collection;

public class MeasurementCollection<T extends Measurement> extends ArrayList<T> {

    private String type;

    public MeasurementCollection(Collection<? extends T> measurements, String type) {
        super(measurements);
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
