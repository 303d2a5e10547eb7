/*
 * Shows the customer's current address under id "customeraddress". ServiceAgreementAddressToday
 * differs by preferring the agreement's own geolocation.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.customer.attributes.CustomerAddressToday;

/**
 * The current address of a ServiceAgreement's customer.
 * 
 *
 */
public class ServiceAgreementAddressCustomerToday extends ServiceAgreementCustomerAttribute {
	public static final String DEFAULT_ID = "customeraddress";

	public ServiceAgreementAddressCustomerToday() {
		super(DEFAULT_ID, new CustomerAddressToday());
	}
}
