/*
 * Attribute returning the customer's "phone" property unchanged. Its id defaults to "phone" but
 * can be given another.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class CustomerPhone extends AbstractResourceAttribute<Customer> {
	public static final String DEFAULT_ID = "phone";

	public CustomerPhone() {
		this(DEFAULT_ID);
	}

	public CustomerPhone(String id) {
		super(id);
	}

	@Override
	public String getAttribute(Customer c) {
		return c.getProperty("phone");
	}

}
