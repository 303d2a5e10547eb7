/*
 * Shows the version history of one customer in a dialog, using the shared history panel and table
 * and titling the dialog with the customer's full name.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class CustomerHistoryPanel extends ResourceHistoryPanel<Customer> {
	public CustomerHistoryPanel(ServiceManager serviceManager) {
		super(serviceManager, new ResourceHistoryTable<>(serviceManager, Customer.class));
	}

	@Override
	protected String getTitle(Customer r) {
		return r.getFullName();
	}

	public static void showPanel(ServiceManager sm, Customer resource) {
		showHistoryDialog(new CustomerHistoryPanel(sm), resource);
    }
}
