/*
 * Binds the generic resource table model to Role.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.role.Role;

/**
 * Role table with no filtering beyond the base model.
 */
public class RoleTableModel extends ResourceTableModel<Role>
{

	public RoleTableModel(ServiceManager serviceManager, String reportId)
	{
		// reportId is passed on unchanged to the base model together with Role.class.
		super(serviceManager, Role.class, reportId);
	}

}
