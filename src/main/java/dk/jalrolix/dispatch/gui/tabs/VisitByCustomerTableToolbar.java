/*
 * Makes the visit-by-source toolbar work with customers. It supplies a customer combo box as the
 * source selector and the customer title to the base VisitBySourceTableToolbar.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.combobox.CustomerComboBox;
import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.servicevisit.VisitBySourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class VisitByCustomerTableToolbar extends VisitBySourceTableToolbar<Customer> {
	
	public VisitByCustomerTableToolbar(ResourceTable<ServiceVisit> table,
			VisitBySourceTableModel<Customer> visitTableModel,
			ServiceManager serviceManager) {
		super(table, visitTableModel, serviceManager);
	}
	
	@Override
	protected ResourceComboBox<Customer> getComboBox(
			ServiceManager serviceManager) {
		// A new combo box is made on each call, with the service manager and the flag true passed
		// to it.
		return new CustomerComboBox(serviceManager, true);
	}
	
	@Override
	protected String getTitle() {
		return GuiConstants.customer();
	}

}
