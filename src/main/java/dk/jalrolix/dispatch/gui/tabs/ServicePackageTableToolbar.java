/*
 * Adapts the generic resource table toolbar to service packages: it turns filtering off, enables
 * the delete button, and opens a ServicePackageDialog both when a resource is created and when one
 * is clicked.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.ServicePackageDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;

import java.awt.event.MouseEvent;

public class ServicePackageTableToolbar extends ResourceTableToolbar<ServicePackage> {

    public ServicePackageTableToolbar(ResourceTable<ServicePackage> table, ServicePackageTableModel model, ServiceManager serviceManager) {
        super(table, model, serviceManager);
        enableFiltering(false);
        deletebutton.setEnabled(true);
    }

    @Override
    protected void resourceCreated() {
        new ServicePackageDialog(table,serviceManager);
    }

    @Override
    protected void resourceClicked(ServicePackage r, MouseEvent e) {
        // Unlike resourceCreated, this passes the clicked package r to the dialog; the mouse event
        // e is not used.
        new ServicePackageDialog(table,serviceManager,r);
    }
}
