/*
 * Table model for the visit-profile view: it lists customers, keeping only those of type External
 * that also pass the inherited acceptance test.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class VisitProfileTableModel extends ResourceTableModel<Customer> {

	public VisitProfileTableModel(final ServiceManager serviceManager) {
		super(serviceManager, Customer.class, "visitprofile");
	}

	@Override
	protected boolean acceptResource(final Customer c) {
		return (c.getType() == Customer.Type.External) && super.acceptResource(c);
	}

}
