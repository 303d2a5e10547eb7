/*
 * Keeps planning profiles as property-backed resources under the planningprofiles key. Each
 * profile is built from its id, name, property map and version.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class PlanningProfileServiceImpl extends PropertyResourceServiceImpl<PlanningProfile> implements PlanningProfileService {

	public PlanningProfileServiceImpl(PropertyService propertyService) {
		super(propertyService, "planningprofiles");
	}

	@Override
	protected PlanningProfile createResource(String id, String name, Map<String, String> properties, Version version) {
		return new PlanningProfile(id, name, properties, version);
	}

	@Override
	public PlanningProfile getDeletedVersion(PlanningProfile old, Version v) {
		// Deletion copies the old profile's id, name and properties and attaches only the new
		// version.
		return new PlanningProfile(old.getId(), old.getName(), old.getProperties(), v);
	}



	@Override
	protected PlanningProfile getResourceUpdateInstance(PlanningProfile model, Map<String, String> properties, Version v) {
		// An update replaces the property map while keeping the model's id and name.
		return new PlanningProfile(model.getId(), model.getName(), properties, v);
	}



}
