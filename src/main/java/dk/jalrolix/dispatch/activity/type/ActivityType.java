/*
 * Defines an activity type as a named, comparable resource with three boolean flags stored under
 * the property keys declared here. It also fixes the numeric ids of the seven built-in types that
 * the service seeds.
 */
package dk.jalrolix.dispatch.activity.type;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

public interface ActivityType extends AbstractNamedResource, Comparable<ActivityType> {
	public static final String PROPERTY_IS_EXTRA = "extra";
	public static final String PROPERTY_IS_TIMEDEPENDENT = "timedependent";
	public static final String PROPERTY_IS_OFF_DUTY = "offDuty";

	// Hardcoded activity type ids
	public static final String TRANSPORT = "1";
	public static final String IDLE = "2";
	public static final String EXTERNAL = "3";
	public static final String OVERTIME = "4";
	public static final String EXTRAHOURS = "5";
	public static final String PARKING = "6";
	public static final String INTERNAL = "7";
	
	boolean isExtra();
	
	boolean isTimeDependent();
	
	boolean isOffDuty();
}
