/*
 * Stores activity types as property resources and makes sure a fixed set of built-in types with
 * numeric ids exists. The constructor adds each built-in type only when no resource with that id
 * is stored yet, so stored edits to a built-in are kept. Deletion skips any id made only of
 * digits, which keeps the built-ins. The factory overrides build ActivityTypeImpl instances for
 * creation, updates and deleted versions.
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

public class ActivityTypeServiceImpl extends PropertyResourceServiceImpl<ActivityType> implements ActivityTypeService {

	public ActivityTypeServiceImpl(PropertyService propertyService) {
		super(propertyService, ACTIVITY_TYPE_PROPERTYSET);

		// All seven built-ins are time dependent and neither extra nor off duty.
		this.setHardcodedActivities("1", "Transport", true, false, false);
		this.setHardcodedActivities("6", "Parkering", true, false, false);
		this.setHardcodedActivities("2", "Hvid tid", true, false, false);
		this.setHardcodedActivities("3", "Standard", true, false, false);
		this.setHardcodedActivities("7", "Intern tid", true, false, false);
		this.setHardcodedActivities("4", "Overarbejde", true, false, false);
		this.setHardcodedActivities("5", "Ekstratimer", true, false, false);
	}

	@Override
	public void deleteResource(String id, VersionModifier vm) {
		// Any id made only of digits, not just the seven seeded ones, is kept without any error.
		if (id.matches("\\d+")) {
			// hardcoded activities
			return;
		}
		super.deleteResource(id, vm);
	}

	@Override
	public void setActivityType(String id, String name, Map<String, String> properties,
			VersionModifier versionModifier) {
		setResource(new ActivityTypeImpl(id, name, properties, Version.getNullVersion()), versionModifier);
	}

	private void setHardcodedActivities(String typeId, String defaultName, boolean timeDependent, boolean isExtra,
										boolean isOffDuty) {
		if (getResource(typeId) == null) {
			Map<String, String> properties = new TreeMap<>();
			if (timeDependent) {
				properties.put("timedependent", Boolean.TRUE.toString());
			}
			if (isExtra) {
				properties.put("extra", Boolean.TRUE.toString());
			}
			if (isOffDuty) {
				properties.put("offDuty", Boolean.TRUE.toString());
			}
			ActivityTypeImpl at = new ActivityTypeImpl(typeId, defaultName, properties, Version.getNullVersion());
			// Calls the superclass setResource with a version modifier obtained for the new type
			// itself.
			super.setResource(at, getVersionModifier(at));

		}
	}

	@Override
	protected ActivityType createResource(String id, String name, Map<String, String> properties, Version version) {
		return new ActivityTypeImpl(id, name, properties, version);
	}

	@Override
	public ActivityType getDeletedVersion(ActivityType old, Version v) {
		// The deleted version keeps the id and name and uses the constructor that takes no
		// properties.
		return new ActivityTypeImpl(old.getId(), old.getName(), v);
	}

	@Override
	protected ActivityType getResourceUpdateInstance(ActivityType model, Map<String, String> properties, Version v) {
		// Updates keep the model's id and name; only the properties and the version change.
		return new ActivityTypeImpl(model.getId(), model.getName(), properties, v);
	}

}
