/*
 * Combo box of roles, built from the role name attribute and the role service, with the base
 * class's resource-group filter switch set to false.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.attributes.RoleName;

/**
 * A combo box used for selecting a role
 *
 */
public class RoleComboBox extends ResourceComboBox<Role> {

    public RoleComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, new RoleName(), sm.getRoleService(), addHandler);
        setFilterByResourceGroup(false);
    }
}
