/*
 * Uses the customer inactivity reason text as the reason label; the constructor makes no use of
 * its service manager and customer arguments.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

/**
 * GUI component for managing a Customer's repeated inactivity periods.
 */
public class AttributeInactivePeriodsCustomer extends AttributeInactivePeriods {

	public AttributeInactivePeriodsCustomer(ServiceManager serviceManager, Customer customer) {
		super(GuiConstants.text("INACTIVITYREASON"));
	}

}
