/*
 * Concrete activity type whose flags are parsed from its property map. A missing value, or any
 * text other than "true" ignoring case, reads as false.
 */
package dk.jalrolix.dispatch.activity.type.impl;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.HashMap;
import java.util.Map;

public class ActivityTypeImpl extends NamedResource implements ActivityType {
	public ActivityTypeImpl(String id, String name, Version version) {
		// Without properties an empty HashMap is used, so all flags are false.
		this(id, name, new HashMap<String, String>(), version);
	}

	public ActivityTypeImpl(String id, String name, Map<String, String> properties, Version version) {
		super(id, name, properties, version);
	}

	@Override
	public boolean isExtra() {
		return Boolean.parseBoolean(properties.get(PROPERTY_IS_EXTRA));
	}
	
	@Override
	public boolean isTimeDependent() {
		return Boolean.parseBoolean(properties.get(PROPERTY_IS_TIMEDEPENDENT));
	}
	
	@Override
	public boolean isOffDuty() {
		return Boolean.parseBoolean(properties.get(PROPERTY_IS_OFF_DUTY));
	}
	
	@Override
	public int compareTo(ActivityType other) {
		// The comparison runs from other to this, so ids sort in descending string order. Example:
		// "2" comes before "10", because "2" is the greater string.
		return other.getId().compareTo(getId());
	}

}
