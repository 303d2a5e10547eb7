/*
 * Holds one enum constant that a provider attaches to a measurement.
 */
package dk.jalrolix.sensing.activity;

public class MeasurementTag<E extends Enum<?>> {

	private E activity;
	
	public MeasurementTag(E activity) {
		this.activity = activity;
	}

	public E getActivity() {
		return activity;
	}
	
}
