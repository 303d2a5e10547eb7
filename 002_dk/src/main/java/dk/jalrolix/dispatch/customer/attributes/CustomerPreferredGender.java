/*
 * Turns a customer's preferred-gender property into an attribute value. It reads the raw property
 * under the id given to the superclass and translates it.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class CustomerPreferredGender extends AbstractPropertyAttribute<Customer>
{
	public static final String DEFAULT_ID = "preferredGender";	
	
	public CustomerPreferredGender()
	{
		super(Customer.PROPERTY_PREFERED_GENDER, DEFAULT_ID);
	}

	@Override
	public Object getAttribute(Customer customer)
	{
		String value = customer.getProperty(getPropertyId());
		// A missing property gives an empty string instead of null, so translate only sees present
		// values.
		return value != null ? translate(value) : "";
	}
}
