/*
 * Exposes a customer's videolink property as an attribute, where the constructor id only names the
 * attribute.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class CustomerVideoLink extends AbstractPropertyAttribute<Customer> {

    public static final String DEFAULT_ID = "videolink";

    public CustomerVideoLink() {
        this(DEFAULT_ID);
    }

    public CustomerVideoLink(String id) {
        super(id, DEFAULT_ID);
    }

    @Override
    public String getAttribute(Customer c) {
        // The lookup key is always DEFAULT_ID, even when another id was passed to the constructor.
        return c.getProperty(DEFAULT_ID);
    }

}
