/*
 * Read-only attribute that shows the full name of the customer a delivery group belongs to. It
 * looks the customer up through the injected provider and shows "?" when none is found.
 */
package dk.jalrolix.dispatch.deliverygroup.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class DeliveryGroupCustomerName extends AbstractResourceAttribute<DeliveryGroup> {

	public static final String DEFAULT_ID = "customerName";

	private ResourceProvider<Customer> customerService;

	/**
	 * Only this constructor sets the provider that getAttribute relies on.
	 */
	public DeliveryGroupCustomerName(ResourceProvider<Customer> customerService) {
		this(DEFAULT_ID);
		this.customerService = customerService;
	}

	/**
	 * Constructor of the class
	 * 
	 * @param id id of the attribute
	 */
	public DeliveryGroupCustomerName(String id) {
		super(id);
	}

	@Override
	public String getAttribute(DeliveryGroup dg) {
		Customer c = customerService.getResource(dg.getCustomerId());
		// A null from the provider, for example an unknown customer id, shows as "?".
		return c != null ? c.getFullName() : "?";
	}

}
