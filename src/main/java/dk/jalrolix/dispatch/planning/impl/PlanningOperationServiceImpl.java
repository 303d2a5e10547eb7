/*
 * Stores planning operations as property-backed resources under the planningoperations key. Each
 * operation is rebuilt from its id, name, property map and version.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class PlanningOperationServiceImpl extends PropertyResourceServiceImpl<PlanningOperation> implements PlanningOperationService {

	public PlanningOperationServiceImpl(PropertyService propertyService) {
		super(propertyService, "planningoperations");
	}

	@Override
	protected PlanningOperation createResource(String id, String name, Map<String, String> properties, Version version) {
		return new PlanningOperation(id, name, properties, version);
	}

	@Override
	public PlanningOperation getDeletedVersion(PlanningOperation old, Version v) {
		// A deleted version keeps the old id, name and properties and only carries the new
		// version.
		return new PlanningOperation(old.getId(), old.getName(), old.getProperties(), v);
	}



	@Override
	protected PlanningOperation getResourceUpdateInstance(PlanningOperation model, Map<String, String> properties, Version v) {
		// Updates keep the id and name from the existing model but take the new property map.
		return new PlanningOperation(model.getId(), model.getName(), properties, v);
	}

}
