/*
 * Builds new module instances from an id, a name and properties. Every module made here carries
 * Version.getNullVersion() as its version.
 */
package dk.jalrolix.dispatch.module;

import dk.jalrolix.dispatch.module.impl.ModuleImpl;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class ModuleFactory {
    public static Module createModule(String id, String name, Map<String, String> prop) {
	return new ModuleImpl(id, name, prop, Version.getNullVersion());
    }
}
