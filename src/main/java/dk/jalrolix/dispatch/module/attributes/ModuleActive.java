/*
 * Exposes a module's active flag as a Boolean attribute, computed by ModuleUtil.isModuleActivated
 * with the stored property service.
 */
package dk.jalrolix.dispatch.module.attributes;

import dk.jalrolix.dispatch.module.Module;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ModuleActive extends AbstractResourceAttribute<Module> {

    public static final String DEFAULT_ID = "moduleActive";
    private PropertyService propertyService;

    /**
     * Uses the default id "moduleActive". Only this constructor sets the property service that
     * getAttribute passes on.
     */
    public ModuleActive(PropertyService propertyService) {
	this(ModuleActive.DEFAULT_ID);
	this.propertyService = propertyService;
    }

    @Override
    public Class<?> getAttributeClass() {
	return Boolean.class;
    }

    public ModuleActive(String id) {
	super(id);
    }

    @Override
    public Object getAttribute(Module m) {
	return ModuleUtil.isModuleActivated(m, propertyService);
    }
}
