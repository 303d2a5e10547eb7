/*
 * Helpers to create modules and to check whether they exist or are active, working through a
 * ModuleService backed by the property service. The active flag is kept as the text of the
 * "active" property. The static check also consults environment properties keyed by module id.
 */
package dk.jalrolix.dispatch.module;

import dk.jalrolix.dispatch.module.impl.ModuleServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;

import java.util.HashMap;
import java.util.Map;

public class ModuleUtil {
    public static final String PROPERTY_MODULES = "modules";
    public static final String PROPERTY_ACTIVE = "active";

    private ModuleService moduleService;
    private PropertyService propertyService;

    public ModuleUtil(ModuleService moduleService, PropertyService propertyService) {
	this.moduleService = moduleService;
	this.propertyService = propertyService;
    }

    /**
     * Each call builds a new ModuleServiceImpl; nothing is cached between calls.
     */
    public static ModuleUtil getInstance(PropertyService propertyService) {
	return new ModuleUtil(getModuleService(propertyService), propertyService);
    }

    public static ModuleService getModuleService(PropertyService propertyService) {
	return new ModuleServiceImpl(propertyService);
    }

    public static void setActive(Map<String, String> prop, boolean active) {
	prop.put(ModuleUtil.PROPERTY_ACTIVE, Boolean.toString(active));
    }

    public boolean isModuleActivated(String moduleId) {
	Module m = moduleService.getResource(moduleId);
	return m != null && isModuleActivated(m, propertyService);
    }

    public static boolean isModuleActivated(Module m, PropertyService propertyService) {
	// Reads an environment property named by the module id. The module's own "active" value is
	// passed as the second argument of getString.
	String v = propertyService.getEnvironmentPropertyUtils().getString(m.getId(),
		m.getProperty(ModuleUtil.PROPERTY_ACTIVE));

	// Only the text "true", in any letter case, gives true; null or any other text gives false.
	return v != null && Boolean.parseBoolean(v);
    }

    public boolean exsistsModule(String moduleId) {
	Module m = moduleService.getResource(moduleId);
	return m != null;
    }

    public Module createModule(String moduleId, String moduleName) {
	Map<String, String> prop = new HashMap<>();
	// New modules always start inactive.
	setActive(prop, false);

	Module module = ModuleFactory.createModule(moduleId, moduleName, prop);
	moduleService.setResource(module,
		moduleService.getVersionModifierFactory().getVersionModifier(module, Version.Users.service));
	// Reads the module back from the service, so the caller gets what the service now holds rather
	// than the instance built above.
	return moduleService.getResource(moduleId);
    }
}
