/*
 * Property-backed module service that stores modules under the "modules" property set. The
 * overrides below give the base class ModuleImpl instances for created, deleted and updated
 * resources.
 */
package dk.jalrolix.dispatch.module.impl;

import dk.jalrolix.dispatch.module.Module;
import dk.jalrolix.dispatch.module.ModuleService;
import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class ModuleServiceImpl extends PropertyResourceServiceImpl<Module> implements ModuleService {

    public ModuleServiceImpl(PropertyService propertyService) {
	super(propertyService, MODULE_PROPERTYSET);
    }

    @Override
    protected Module createResource(String id, String name, Map<String, String> properties, Version version) {
	return new ModuleImpl(id, name, properties, version);
    }

    @Override
    public Module getDeletedVersion(Module old, Version v) {
	// Keeps the old module's id, name and properties, and only swaps in the given version.
	return new ModuleImpl(old.getId(), old.getName(), old.getProperties(), v);
    }

    @Override
    protected Module getResourceUpdateInstance(Module model, Map<String, String> properties, Version v) {
	// The id and name come from the model; the properties and version are taken from the
	// arguments.
	return new ModuleImpl(model.getId(), model.getName(), properties, v);
    }

}
