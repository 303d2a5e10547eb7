/*
 * Presents the candidate's date in date-only form through DateFormatter. There is no null check
 * here, so what happens with a missing date is up to the formatter.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class InvoiceDate extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "date";
  
  public InvoiceDate() {
    super(ID);
  }
  
  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    return DateFormatter.formatDateOnly(ic.getDate());
  }

}
