/*
 * Shows the visit's actual time span as an hour interval, or an empty string when InvoiceUtil
 * finds no actual span.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

public class InvoiceActualHours extends AbstractResourceAttribute<InvoiceCandidate> {
  
  /**
   * Unlike the other attributes here, the caller supplies the id.
   */
  public InvoiceActualHours(String id) {
    super(id);
  }
  
  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    When when = InvoiceUtil.getVisitWhenActual(ic);
    return (when != null ? when.toHourInterval() : "");
  }

}
