/*
 * Concrete module: a NamedResource holding an id, a name, a property map and a version. It adds
 * nothing beyond the Module marker type.
 */
package dk.jalrolix.dispatch.module.impl;

import dk.jalrolix.dispatch.module.Module;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class ModuleImpl extends NamedResource implements Module {

    public ModuleImpl(String id, String name, Map<String, String> prop, Version v) {
	super(id, name, prop, v);
    }

}
