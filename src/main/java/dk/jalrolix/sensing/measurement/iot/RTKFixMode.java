package dk.jalrolix.sensing.measurement.iot;

import java.util.stream.Stream;

/**
 * Numeric fix codes from the receiver. getMode never returns null; unknown codes give INVALID.
 */
public enum RTKFixMode {

	/**
	 * No position has been calculated yet.
	 */
	NoPosition(0),
	/**
	 * Standard GPS only.
	 */
	SinglePointPosition(1),
	/**
	 * SPP with DGNSS corrections.
	 */	
	DifferentialGNSS(2),
	/**
	 * RTK Float, using L1-only carrier phase ambiguity resolution.
	 */	
	FloatRTK(3), 
	/**
	 * RTK Fixed, using L1-only carrier phase ambiguity resolution.
	 */
	FixedRTK(4), 
	/**
	 * Dead reckoned position.
	 */
	DeadReckoning(5), 
	SBAS(6), 
	/**
	 * Passing -1 to getMode also yields INVALID, by matching this entry.
	 */
	INVALID(-1);
	
	private int swiftID;

	private RTKFixMode(int swiftId) {
		this.swiftID = swiftId;
	}
	
	public static RTKFixMode getMode(int swiftMode) {
		return Stream.of(RTKFixMode.values())
				.filter(m -> m.swiftID == swiftMode)
				.findFirst()
				.orElse(INVALID);
	}

}
