/*
 * Declares the module resource service. Its property set is named "modules", and MODULE_ENCODING
 * captures one run of characters other than '|'.
 */
package dk.jalrolix.dispatch.module;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface ModuleService extends ResourceService<Module> {

    static final String MODULE_PROPERTYSET = "modules";
    public static final String MODULE_ENCODING = "([^|]+)";
}
