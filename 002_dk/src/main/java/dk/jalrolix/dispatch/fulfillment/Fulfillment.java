/*
 * Turns actual-versus-target numbers into a Status, a display Color or an HTML-style hex color
 * string, while each implementing class reports its own overall Status through getOverallState.
 */
package dk.jalrolix.dispatch.fulfillment;

import java.awt.Color;

public interface Fulfillment {
	public enum Status {
		OVER, UNDER,OK, UNKNOWN
	};
	
	static Color getStatusColor(Status state) {
		switch (state) {
		case OVER: 
			return new Color(255,100,100);
		case UNDER:
			return new Color(255,255,100);
		case OK: 
			return new Color(100, 255,100);
		default:
			return null;
		}
	}

	/**
	 * Equal values give OK; actual 90 against target 120 gives UNDER, and 150 against 120 gives
	 * OVER.
	 */
	static Status getStateFromActualVsTarget(int actual, int target) {
		Status state = Status.OK;
		if (target>actual) {
			state = Status.UNDER;
		} else if (target<actual) {
			state = Status.OVER;
		}
		return state;
	}
	
	static String getStatusColorAsHex(int actual, int target) {
		// The OK color (100,255,100) comes out of Color.brighter as (142,255,142), which formats
		// as "#8eff8e".
		Color c = Fulfillment.getStatusColor(Fulfillment.getStateFromActualVsTarget(actual, target)).brighter();
		return String.format("#%02x%02x%02x",  c.getRed(), c.getGreen(), c.getBlue());
	}

	Status getOverallState(boolean tentative);
}
