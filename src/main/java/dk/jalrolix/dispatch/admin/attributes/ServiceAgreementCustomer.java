/*
 * Shows the agreement's customer as its toString text, under id "customer" or an id chosen by the
 * caller.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * ServiceAgreements customer
 *
 */
public class ServiceAgreementCustomer extends AbstractResourceAttribute<ServiceAgreement> {
	
	public static final String DEFAULT_ID = "customer";

	public ServiceAgreementCustomer() {
		super(DEFAULT_ID);
	}
	
	/**
	 * Lets the same display be registered under a different id.
	 */
	public ServiceAgreementCustomer(String id) {
		super(id);
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		return sa.getCustomer().toString();
	}

}
