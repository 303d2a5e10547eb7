/*
 * Exposes whether a cancellation is customer-paid as a Boolean-typed attribute, with the decision
 * itself made by InvoiceUtil.isCustomerPaid.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class CancellationIsCustomerPaid extends AbstractPropertyAttribute<Cancellation> {

  public static final String DEFAULT_ID = "customerPaid";
  
  public CancellationIsCustomerPaid() {
    // The same string is passed as both constructor arguments.
    super(DEFAULT_ID, DEFAULT_ID);
  }

  @Override
  public Class<?> getAttributeClass() {
    return Boolean.class;
  }

  @Override
  public Object getAttribute(Cancellation c) {
    return InvoiceUtil.isCustomerPaid(c);
  }
}
