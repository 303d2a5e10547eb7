/*
 * Inactivity status attribute for customers under the id "customerActiveOrInactive"; all of its
 * logic is inherited.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.admin.attributes.ResourceInactivityStatus;
import dk.jalrolix.dispatch.customer.Customer;

public class CustomerInactivityStatus extends ResourceInactivityStatus<Customer> {
	public static final String DEFAULT_ID = "customerActiveOrInactive";
	
	public CustomerInactivityStatus() {
		super(DEFAULT_ID);
	}
}
