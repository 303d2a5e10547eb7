/*
 * Table model that holds Contract resources, passing the report id on to the generic resource
 * table model.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class ContractTableModel extends ResourceTableModel<Contract> {

	public ContractTableModel(ServiceManager serviceManager, String reportId) {
		super(serviceManager, Contract.class, reportId);
	}	
}
