/*
 * Reports the start of the visit's actual time span as an hour string with a leading zero, taken
 * from the span InvoiceUtil resolves for the candidate.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

public class InvoiceActualStartTime extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "actualstarttime";
  
  public InvoiceActualStartTime() {
    super(ID);
  }
  
  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    When when = InvoiceUtil.getVisitWhenActual(ic);
    // No actual span gives an empty string instead of null.
    return (when != null ? When.toHourStringLeadingZero(when.getFrom()) : "");
  }

}
