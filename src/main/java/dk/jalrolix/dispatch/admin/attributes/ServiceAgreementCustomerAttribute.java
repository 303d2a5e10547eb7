/*
 * Adapts any customer attribute to service agreements. Each display method fetches the agreement's
 * customer and forwards the call to the wrapped attribute, returning null when the agreement has
 * no customer. The address and phone subclasses just pick an id and a wrapped customer attribute.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttribute;

import java.awt.Color;
import java.util.function.Function;

/**
 * Access customer fields from service agreement
 * 
 *
 */
public class ServiceAgreementCustomerAttribute extends AbstractResourceAttribute<ServiceAgreement> {
	
	private ResourceAttribute<Customer> attribute;
	
	public ServiceAgreementCustomerAttribute(ResourceAttribute<Customer> attribute) {
		// Without an explicit id, the id is "customer." followed by the wrapped attribute's id.
		this("customer." + attribute.getId(), attribute);
	}

	public ServiceAgreementCustomerAttribute(String id, ResourceAttribute<Customer> attribute) {
		super(id);
		this.attribute = attribute;
	}

	/**
	 * This null guard is shared by every delegating method, so the wrapped attribute is never
	 * called with a null customer.
	 */
	protected static <F> F apply(ServiceAgreement sa, Function<Customer, F> mapper) {
		Customer c = sa.getCustomer();
		return c != null ? mapper.apply(c) : null;
	}
	
	@Override
	public String getToolTipText(ServiceAgreement r) {
		return apply(r, attribute::getToolTipText);
	}

	@Override
	public Color getBackgroundColor(ServiceAgreement r) {
		return apply(r, attribute::getBackgroundColor);
	}

	@Override
	public Color getForegroundColor(ServiceAgreement r) {
		return apply(r, attribute::getForegroundColor);
	}

	@Override
	public String getPrefix(ServiceAgreement r) {
		return apply(r, attribute::getPrefix);
	}

	@Override
	public String getPostfix(ServiceAgreement r) {
		return apply(r, attribute::getPostfix);
	}

	@Override
	public Object getAttribute(ServiceAgreement r) {
		return apply(r, attribute::getAttribute);
	}
}
