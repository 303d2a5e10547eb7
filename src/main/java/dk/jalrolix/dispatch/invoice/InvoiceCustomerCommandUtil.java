/*
 * Resource-command helper for customers, keyed by the create-invoice-customer id, which inherits
 * the parent's command delay.
 */
package dk.jalrolix.dispatch.invoice;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceCommandUtil;

public class InvoiceCustomerCommandUtil extends ResourceCommandUtil<Customer>{
	
	public final static String INFORM_SYNC = "createInvoiceCustomer";
	
	public InvoiceCustomerCommandUtil(){
		super(INFORM_SYNC);
	}

}
