/*
 * Customer table toolbar with a create button, a text filter and from and to date selectors, each
 * with a toggle box, that filters customers by the anchor dates of their rota visits.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.CustomerTableModel;
import dk.jalrolix.dispatch.gui.tabs.CustomerTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.time.LocalDate;
import java.util.List;

public class SympaCustomerTableToolbar extends CustomerTableToolbar {

	public SympaCustomerTableToolbar(ResourceTable<Customer> table,
			CustomerTableModel customerTableModel,
			ServiceManager serviceManager) {
		super(table, customerTableModel, serviceManager);
		// Replaces the component list set up by the superclass with these seven components.
		setComponentList(List.of(createbutton, filterLabel, filterText,
				getActivateBox(GuiConstants.after(), dateSelectorFrom),
				dateSelectorFrom,
				getActivateBox(GuiConstants.before(), dateSelectorTo),
				dateSelectorTo));
	}

	/**
	 * A customer passes when it has no rota visits, or when any visit passes the two-date check;
	 * both bounds get the same anchor date, so a visit is judged by that one day.
	 */
	protected boolean dateFilterAccept(Customer c) {

		List<RotaVisit> visits = serviceManager.getRota().getResourcesBySource(
				Customer.class, c.getId());
		return visits.isEmpty()
				|| visits.stream().anyMatch(
						v -> {
							LocalDate from = v.getAnchorDate();
							LocalDate to = v.getAnchorDate();
							return dateFilterAccept(from, to);
						});
	}
}
