/*
 * Shows the phone number of the agreement's customer under id "phone", by wrapping CustomerPhone.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.customer.attributes.CustomerPhone;

/**
 * ServiceAgreements customers phone number
 * 
 *
 */
public class ServiceAgreementCustomerPhone extends ServiceAgreementCustomerAttribute {

	public static final String DEFAULT_ID = "phone";
	
	public ServiceAgreementCustomerPhone() {
		super(DEFAULT_ID, new CustomerPhone());
	}
}
