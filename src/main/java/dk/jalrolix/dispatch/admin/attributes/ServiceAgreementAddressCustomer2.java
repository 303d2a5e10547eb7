/*
 * Shows the second address of the agreement's customer under id "address2", by wrapping
 * CustomerAddress2.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.customer.attributes.CustomerAddress2;

/**
 * The second address of a ServiceAgreement's customer.
 * 
 *
 */
public class ServiceAgreementAddressCustomer2 extends ServiceAgreementCustomerAttribute {
	public static final String DEFAULT_ID = "address2";

	public ServiceAgreementAddressCustomer2() {
		super(DEFAULT_ID, new CustomerAddress2());
	}
}
