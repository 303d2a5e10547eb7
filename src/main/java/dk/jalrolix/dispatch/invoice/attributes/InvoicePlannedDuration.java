/*
 * Reports the duration of the visit's planned time span as a decimal string.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

public class InvoicePlannedDuration extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "plannedduration";

  public InvoicePlannedDuration() {
    super(ID);
  }

  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    When when = InvoiceUtil.getVisitWhenPlanned(ic);
    // When InvoiceUtil finds no planned span, the result is an empty string instead of null.
    return (when != null ? Integer.toString(when.getDuration()) : "");
  }

}
