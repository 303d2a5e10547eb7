/*
 * Toolbar for the contract table with deletion enabled from the start. Creating opens an empty
 * ContractDialog, and clicking a row opens the dialog on that contract. Filtering is left as the
 * base toolbar sets it.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.gui.dialogs.ContractDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.event.MouseEvent;

public class ContractTableToolbar extends ResourceTableToolbar<Contract> {
	public ContractTableToolbar(ResourceTable<Contract> table, ContractTableModel model, ServiceManager serviceManager) {
		super(table, model, serviceManager);
		deletebutton.setEnabled(true);
	}
	
	@Override
	protected void resourceCreated() {
		new ContractDialog(table, serviceManager);
	}
	
	@Override
	protected void resourceClicked(Contract r, MouseEvent e) {
		new ContractDialog(table, serviceManager, r);
	}
}
