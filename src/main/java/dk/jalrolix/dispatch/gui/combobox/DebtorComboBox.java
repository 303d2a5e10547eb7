package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.attributes.DebtorName;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.module.ModuleUtil;

/**
 * Combobox for debtors
 *
 *
 */
public class DebtorComboBox extends ResourceComboBox<Debtor> {
	private ModuleUtil moduleUtil;

	/**
	 *
	 * @param sm
	 *            Service manager
	 * @param addHandler
	 *            True, if the combo should add a default change handler.
	 */
	public DebtorComboBox(ServiceManager sm, boolean addHandler) {
		super(sm, new DebtorName(), sm.getDebtorService(), addHandler);
		moduleUtil = new ModuleUtil(sm.getModuleService(), sm.getPropertyService());

		enableFiltering(false);
		allowNullSelection();
		// moduleUtil is null until the line above, so any fetchResources call before it loads
		// nothing. This call does the real load.
		fetchResources();
	}

	@Override
	protected void fetchResources() {
		// Debtors are loaded only when the invoice module is active. Otherwise the list stays
		// empty.
		if (moduleUtil != null && moduleUtil.isModuleActivated("dk.jalrolix.dispatch.invoice")) {
			super.fetchResources();
		}
	}
}
