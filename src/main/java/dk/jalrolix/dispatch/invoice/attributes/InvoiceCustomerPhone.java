/*
 * Looks up the candidate's customer through the provider and returns that customer's phone
 * property.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class InvoiceCustomerPhone extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "phone";
  private ResourceProvider<Customer> customerService;

  public InvoiceCustomerPhone(ResourceProvider<Customer> customerService) {
    super(ID);
    this.customerService = customerService;
  }

  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    // Any failure to resolve the customer yields an empty value
    try {
      // The lookup and the read form one expression, so a null customer from the provider surfaces
      // as a NullPointerException and is caught below.
      return customerService.getResource(ic.getProperty("customer")).getProperty("phone");
    }
    catch (Exception e) {
      return "";
    }
  }

}
