/*
 * Reports the actual duration of the visit behind an invoice candidate as a decimal string.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

public class InvoiceActualDuration extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "actualduration";
  
  public InvoiceActualDuration() {
    super(ID);
  }
  
  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    When when = InvoiceUtil.getVisitWhenActual(ic);
    // When InvoiceUtil finds no actual time span, the result is an empty string rather than null,
    // so callers always get a string.
    return (when != null ? Integer.toString(when.getDuration()) : "");
  }

}
