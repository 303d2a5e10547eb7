/*
 * Stores activity types as property-backed resources in the "activitytypes" property set, and
 * seeds seven built-in types with numeric ids when the service is constructed. Seeding writes a
 * type only if its id has no stored resource yet, so an existing entry is left as it is. Deletion
 * quietly ignores any id made only of digits. createResource, getDeletedVersion and
 * getResourceUpdateInstance let the base class build ActivityTypeImpl instances. Updates keep the
 * id and name of the model and take the new properties.
 */
package dk.jalrolix.dispatch.activity.type.impl;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.TreeMap;

public class ActivityTypeServiceImpl extends PropertyResourceServiceImpl<ActivityType> implements
		ActivityTypeService {

	public ActivityTypeServiceImpl(PropertyService propertyService) {
		super(propertyService, ActivityTypeService.ACTIVITY_TYPE_PROPERTYSET);

		// Every built-in type is seeded as time dependent only. The extra and off-duty flags are
		// left unset, which ActivityTypeImpl reads as false.
		setHardcodedActivities(ActivityType.TRANSPORT, "Transport", true, false, false);
		setHardcodedActivities(ActivityType.PARKING, "Parkering", true, false, false);
		setHardcodedActivities(ActivityType.IDLE, "Hvid tid", true, false, false);
		setHardcodedActivities(ActivityType.EXTERNAL, "Standard", true, false, false);
		setHardcodedActivities(ActivityType.INTERNAL, "Intern tid", true, false, false);
		setHardcodedActivities(ActivityType.OVERTIME, "Overarbejde", true, false, false);
		setHardcodedActivities(ActivityType.EXTRAHOURS, "Ekstratimer", true, false, false);
	}

	@Override
	public void deleteResource(String id, VersionModifier versionModifier) {
		// Hardcoded activity types (numeric ids) cannot be deleted
		if (id.matches("\\d+")) {
			// Example: "3" matches and is kept, while a UUID id from ActivityTypeUtil contains
			// letters and hyphens and goes on to the base delete. A custom id made only of digits
			// is also kept.
			return;
		}
		super.deleteResource(id, versionModifier);
	}

	@Override
	public void setActivityType(String id, String name, Map<String, String> properties,
			VersionModifier versionModifier) {
		// The instance always starts with the null version and is handed to setResource together
		// with the caller's modifier.
		setResource(new ActivityTypeImpl(id, name, properties, Version.getNullVersion()), versionModifier);
	}
	
	private void setHardcodedActivities(String typeId, String defaultName, boolean timeDependent, boolean isExtra, boolean isOffDuty) {
		 
		// Seeding only when no resource with this id exists keeps stored names and properties from
		// being overwritten on each construction.
		if (getResource(typeId) == null) {
			// Only true flags are written. A missing key parses as false, so the map stays
			// minimal.
			final Map<String, String> properties = new TreeMap<>();
			if (timeDependent) {
				properties.put(ActivityType.PROPERTY_IS_TIMEDEPENDENT, Boolean.TRUE.toString());
			}
			if (isExtra) {
				properties.put(ActivityType.PROPERTY_IS_EXTRA, Boolean.TRUE.toString());
			}
			if (isOffDuty) {
				properties.put(ActivityType.PROPERTY_IS_OFF_DUTY, Boolean.TRUE.toString());
			}
			
			final ActivityTypeImpl activityType = new ActivityTypeImpl(typeId, defaultName, properties, Version.getNullVersion());
			// No modifier is supplied by a caller here, so one is obtained from getVersionModifier
			// for this instance.
			super.setResource(activityType, getVersionModifier(activityType));
		}

	}
	
	@Override
	protected ActivityType createResource(String id, String name, Map<String, String> properties, Version version) {
		return new ActivityTypeImpl(id, name, properties, version);
	}

	@Override
	public ActivityType getDeletedVersion(ActivityType old, Version v) {
		// The deleted version keeps the id and name but gets an empty property map, so all three
		// flags read false.
		return new ActivityTypeImpl(old.getId(), old.getName(), v);
	}

	@Override
	protected ActivityType getResourceUpdateInstance(ActivityType model, Map<String, String> properties, Version v) {
		return new ActivityTypeImpl(model.getId(), model.getName(), properties, v);
	}

}
