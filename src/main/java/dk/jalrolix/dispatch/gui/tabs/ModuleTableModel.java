/*
 * Table model for modules; the full class name avoids the implicitly imported java.lang.Module.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class ModuleTableModel extends ResourceTableModel<dk.jalrolix.dispatch.module.Module> {

    public ModuleTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, dk.jalrolix.dispatch.module.Module.class, reportId);
    }
}
