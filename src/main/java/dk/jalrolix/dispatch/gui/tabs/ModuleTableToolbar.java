package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.ModuleDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.event.MouseEvent;

/**
 * Toolbar for modules with filtering off. Clicking a row opens the module in its dialog; the
 * dialog creates no new module.
 */
public class ModuleTableToolbar extends ResourceTableToolbar<dk.jalrolix.dispatch.module.Module> {

    public ModuleTableToolbar(ResourceTable<dk.jalrolix.dispatch.module.Module> table, ModuleTableModel model, ServiceManager serviceManager) {
        super(table, model, serviceManager);
        enableFiltering(false);
    }

    @Override
    protected void resourceCreated() {
        new ModuleDialog(table, serviceManager);
    }

    @Override
    protected void resourceClicked(dk.jalrolix.dispatch.module.Module r, MouseEvent e) {
        new ModuleDialog(table, serviceManager, r);
    }
}
