package dk.jalrolix.sensing.proximity;

/**
 * This interface is the object used for proximity
 *
 */
public interface Proximity {
	
	public String getProximityId();
	
	/**
	 * No unit or scale is fixed by this interface.
	 */
	public double getDistanceIndicator();
}
