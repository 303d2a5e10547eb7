/*
 * Callback told about a new measurement for the given owner.
 */
package dk.jalrolix.sensing.measurement;

public interface TrackingListener {
	
	public void trackingUpdated(String owner, Measurement t);

}
