/*
 * Combo box of ServicePackage items that passes the manager's service package service and a
 * ServicePackageName attribute to the shared resource combo box base.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.servicepackage.attributes.ServicePackageName;

public class ServicePackageComboBox extends ResourceComboBox<ServicePackage> {

    public ServicePackageComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, new ServicePackageName(), sm.getServicePackageService(), addHandler);
        // Resource-group filtering is switched off only after the base constructor has run, so
        // this box overrides whatever the base sets.
        this.setFilterByResourceGroup(false);
    }
}
