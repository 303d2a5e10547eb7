package dk.jalrolix.dispatch.location;

public enum TransportMode {
	Car,
	Bike,
	Walking,
	
	/**
	 * None indicates two identical locations and thus no transport.
	 */
	None,
	
	Stationary;
	
	/**
	 * Returns the fallback for null or for any string that is not an exact, case-sensitive
	 * constant name. Unknown names also print a stack trace.
	 */
	public static TransportMode decode(final String value, final TransportMode fallback) {
		if (value != null) {
			try {
				return TransportMode.valueOf(value);
			} catch (Exception ex) {
				ex.printStackTrace();
				return fallback;
			}
		}
		return fallback;
	}
}
