/*
 * Exposes a module's name as the "name" attribute, passed through the base class's translate
 * before it is returned.
 */
package dk.jalrolix.dispatch.module.attributes;

import dk.jalrolix.dispatch.module.Module;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ModuleName extends AbstractResourceAttribute<Module> {

    public static final String DEFAULT_ID = "name";

    public ModuleName() {
	super(ModuleName.DEFAULT_ID);
    }

    @Override
    public Object getAttribute(Module m) {
	return translate(m.getName());
    }
}
