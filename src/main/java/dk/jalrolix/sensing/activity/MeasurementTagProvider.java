/*
 * Supplies the enum class of its tags, the tags for one measurement, and a cast narrowing a
 * measurement to its type.
 */
package dk.jalrolix.sensing.activity;

import dk.jalrolix.sensing.measurement.Measurement;

import java.util.List;

public interface MeasurementTagProvider<M extends Measurement, E extends Enum<E>> {
	
	public Class<E> getTags();
	public List<? extends MeasurementTag<E>> getTags(M m);
	public M cast(Measurement m);

}
