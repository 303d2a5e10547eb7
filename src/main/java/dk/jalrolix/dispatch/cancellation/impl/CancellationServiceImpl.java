/*
 * Stores cancellations as property resources under the name "cancellations". It supplies the hooks
 * the base service calls to build new, deleted and updated instances.
 */
package dk.jalrolix.dispatch.cancellation.impl;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

/**
 * Cancellations are stored as property resources.
 * 
 */
public class CancellationServiceImpl extends PropertyResourceServiceImpl<Cancellation> implements CancellationService  {
	
	public CancellationServiceImpl(PropertyService propertyService) {
		super(propertyService, "cancellations");
	}
	
	@Override
	protected Cancellation createResource(String id, String name, Map<String, String> properties, Version version) {
		return new CancellationImpl(id, name, properties, version);
	}

	@Override
	public Cancellation getDeletedVersion(Cancellation old, Version v) {
		// A deleted version keeps the old id, name and properties and only takes the new version.
		return new CancellationImpl(old.getId(), old.getName(), old.getProperties(), v);
	}

	@Override
	protected Cancellation getResourceUpdateInstance(Cancellation model, Map<String, String> properties, Version v) {
		// An update keeps the id and name from the model but takes the new property map and the
		// new version.
		return new CancellationImpl(model.getId(), model.getName(), properties, v);
	}

}
