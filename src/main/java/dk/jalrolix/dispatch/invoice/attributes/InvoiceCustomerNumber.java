/*
 * Shows the candidate's kundenr property as the customer number.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class InvoiceCustomerNumber extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "customernumber";

  public InvoiceCustomerNumber() {
    super(ID);
  }

  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    String s = ic.getProperty("kundenr");
    // A missing property becomes an empty string rather than null.
    if (s == null) return "";
    return s;
  }

}
