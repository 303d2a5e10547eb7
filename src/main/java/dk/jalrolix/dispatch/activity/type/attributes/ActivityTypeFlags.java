/*
 * Renders the three flags of an activity type as one comma-separated label and leaves out flags
 * that are false.
 */
package dk.jalrolix.dispatch.activity.type.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ActivityTypeFlags extends AbstractResourceAttribute<ActivityType> {
	
	public static final String DEFAULT_ID = "activitytypeFlags";
	
	public ActivityTypeFlags() {
		super(DEFAULT_ID);
	}
	
	@Override
	public Object getAttribute(ActivityType type) {
		// Example: extra and time dependent give "Tillæg, Tidsafhængig", and a type with no flags
		// gives an empty string.
		return Stream.of(
				type.isExtra() ? "Tillæg" : "",
				type.isOffDuty() ? "Fraværsårsag" : "",
				type.isTimeDependent() ? "Tidsafhængig" : ""
				).filter(s -> !s.isBlank())
				.collect(Collectors.joining(", "));
	}
}
