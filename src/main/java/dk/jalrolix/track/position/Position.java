package dk.jalrolix.track.position;

/**
 * Main interface for representing a position
 */
public interface Position {


	/**
	 * Returns the position and altitude in local coordinate system.
	 */
	public double[] getPosition();

	/**
	 * Returns the reference coordinate system of the position returned by
	 * getPosition().
	 */
	public String getCRS();
	
}
