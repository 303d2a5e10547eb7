/*
 * Shows the first address of the agreement's customer under id "address1", by wrapping
 * CustomerAddress1.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.customer.attributes.CustomerAddress1;

/**
 * The first address of a ServiceAgreement's customer.
 * 
 *
 */
public class ServiceAgreementAddressCustomer1 extends ServiceAgreementCustomerAttribute {
	public static final String DEFAULT_ID = "address1";

	public ServiceAgreementAddressCustomer1() {
		super(DEFAULT_ID, new CustomerAddress1());
	}
}
