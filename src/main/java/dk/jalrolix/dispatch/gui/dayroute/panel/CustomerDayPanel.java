/*
 * Specializes the generic person day panel for customers. The constructor forwards every argument
 * unchanged to PersonDayPanel and adds Customer.class. Visits are titled by their description.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitTitleMode;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class CustomerDayPanel extends PersonDayPanel<Customer> {

	/**
	 * Returns the same class the constructor hands to the superclass, so both ways of naming the
	 * person type say Customer and must be changed together.
	 */
	@Override
	protected Class<Customer> getPersonClass() {
		return Customer.class;
	}

	public CustomerDayPanel(Customer customer,	ServiceManager serviceManager, VisitDisplayMode visitDisplayMode,
			WorkMode workMode, ControlPanel.ControlPanelMode mode, String group) {
		super(customer, serviceManager, visitDisplayMode, workMode, mode, Customer.class, group);
	}
	
	
	@Override
	public VisitTitleMode getVisitTitleMode() {
		return VisitTitleMode.VisitDescription;
	}
}
