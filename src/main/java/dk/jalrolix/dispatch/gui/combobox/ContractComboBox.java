package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.attributes.ContractName;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

/**
 * Combobox for contract
 *
 *
 */
public class ContractComboBox extends ResourceComboBox<Contract> {
	/**
	 *
	 * @param sm
	 *            Service manager
	 * @param addHandler
	 *            True, if the combo should add a default change handler.
	 */
	public ContractComboBox(ServiceManager sm, boolean addHandler) {
		super(sm, new ContractName(), sm.getContractService(), addHandler);
		// An empty selection is allowed.
		allowNullSelection();
	}

	@Override
	public String getResourceAsString(Contract e) {
		// Each contract is shown by its name alone, replacing the base text.
		String s = e.getName();
		return s;
	}
}
