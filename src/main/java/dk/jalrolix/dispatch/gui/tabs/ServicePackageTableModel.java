/*
 * Binds the generic resource table model to service packages by passing the ServicePackage class
 * token, service manager and report id to the superclass.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;

public class ServicePackageTableModel extends ResourceTableModel<ServicePackage> {

    public ServicePackageTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, ServicePackage.class, reportId);
    }
}
