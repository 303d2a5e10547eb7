/*
 * Binds the generic resource table model to RotaVisit.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;

/**
 * Table of all rota visits of the rota.
 */
public class RotaTableModel extends ResourceTableModel<RotaVisit>
{

	public RotaTableModel(ServiceManager serviceManager)
	{
		// Passes null as the report id, where RoleTableModel passes one on.
		super(serviceManager, RotaVisit.class, null);
	}

}
