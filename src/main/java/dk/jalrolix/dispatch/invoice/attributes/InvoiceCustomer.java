/*
 * Resolves the candidate's customer property to a Customer through the provider and returns that
 * customer's name through a CustomerName attribute.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.attributes.CustomerName;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.Optional;

public class InvoiceCustomer extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "customer";
  private ResourceProvider<Customer> customerService;
  private CustomerName customerName;

  public InvoiceCustomer(ResourceProvider<Customer> customerService) {
    super(ID);
    this.customerService = customerService;
    // One CustomerName instance is reused for every lookup.
    this.customerName = new CustomerName();
  }

  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    // An empty string results in each of these cases: the candidate has no customer property, the
    // provider returns no customer, or the name comes back null. Each null step empties the
    // Optional, so no exception is thrown.
    return Optional.ofNullable(ic.getProperty("customer"))
        .map(customerService::getResource)
        .map(customerName::getAttribute)
        .orElse("");
  }

}
