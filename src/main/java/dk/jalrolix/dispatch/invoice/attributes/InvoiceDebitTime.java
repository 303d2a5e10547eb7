/*
 * Reports the duration to debit for a visit, preferring the actual time span and falling back to
 * the planned one.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

public class InvoiceDebitTime extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "debittime";

  public InvoiceDebitTime() {
    super(ID);
  }

  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    When when = InvoiceUtil.getVisitWhenActual(ic);
    // A visit with no recorded actual times still reports its planned duration.
    if (when == null) {
      when = InvoiceUtil.getVisitWhenPlanned(ic);
    }
    // An empty string is returned only when neither an actual nor a planned span exists.
    return (when != null ? Integer.toString(when.getDuration()) : "");
  }

}
