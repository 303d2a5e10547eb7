/*
 * Sets the shared status scale for fulfillment values, maps a status to a pastel background color,
 * and turns an actual-versus-target pair into a status and then into a lightened hex color string.
 */
package dk.jalrolix.dispatch.fulfillment;

import java.awt.Color;

public interface Fulfillment {
	
	public class EmptyFulfillment implements Fulfillment {

	}

	public static enum Status {
		OVER, UNDER, OK, UNKNOWN
	}

	/**
	 * UNKNOWN has no case here, so it yields a null color, which callers treat as "no background".
	 */
	public static Color getStatusColor(Status state) {
		Color c = null;
		switch (state) {
		case OVER: {
			c = new Color(255, 170, 170);
			break;
		}
		case UNDER: {
			c = new Color(255, 255, 170);
			break;
		}
		case OK: {
			c = new Color(170, 255, 170);
			break;
		}
		}
		return c;
	}

	/**
	 * Equal counts give OK; for example, actual 5 against target 7 gives UNDER, and 9 against 7
	 * gives OVER, so this never returns UNKNOWN.
	 */
	public static Status getStateFromActualVsTarget(int actual, int target) {
		Status state = Status.OK;
		if (target > actual) {
			state = Status.UNDER;
		} else if (target < actual) {
			state = Status.OVER;
		}
		return state;
	}

	public static String getStatusColorAsHex(int actual, int target) {
		// The status always comes from the method above, so getStatusColor never returns null here
		// before brighter() lightens each channel.
		Color c = Fulfillment.getStatusColor(getStateFromActualVsTarget(actual, target)).brighter();
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

}
