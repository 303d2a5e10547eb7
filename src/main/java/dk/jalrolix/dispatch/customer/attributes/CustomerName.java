/*
 * Attribute whose value is the customer's full name, under the id "name" unless another id is
 * given.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class CustomerName extends AbstractResourceAttribute<Customer> {
	public static final String DEFAULT_ID = "name";

	public CustomerName() {
		this(DEFAULT_ID);
	}

	public CustomerName(String id) {
		super(id);
	}

	@Override
	public String getAttribute(Customer p) {
		return p.getFullName();
	}

}
