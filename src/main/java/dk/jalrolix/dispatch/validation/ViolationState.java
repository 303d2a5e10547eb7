/*
 * Lifecycle states of a violation, with a parser that logs unknown names and returns a default.
 */
package dk.jalrolix.dispatch.validation;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum ViolationState {
	Raised,
	Accepted,
	Cancelled,
;
	private final static Logger log = Logger.getLogger(ViolationState.class.getName());
	
	public static ViolationState valueOf(String s, ViolationState defaultValue) {
		try {
			return ViolationState.valueOf(s);
		}
		catch (Exception ex) {
			log.log(Level.INFO, "Unknown Violation State, name="+s, ex);
			return defaultValue;
		}
	}
	
	/**
	 * Raised outranks Accepted, which outranks Cancelled. If neither argument is Raised or
	 * Accepted, including nulls, the result is Cancelled.
	 */
	public static ViolationState getWorst(ViolationState s1, ViolationState s2) {
		if (s1 == Raised || s2 == Raised) 
			return Raised;
		if (s1 == Accepted || s2 == Accepted) 
			return Accepted;
		return Cancelled;
	}
}
