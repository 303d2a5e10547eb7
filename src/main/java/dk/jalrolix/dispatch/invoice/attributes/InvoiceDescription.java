/*
 * Shows the candidate's description property on a single line.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class InvoiceDescription extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "description";
  
  public InvoiceDescription(String maxLength) {
    super(ID);
  }
  
  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    String d = ic.getProperty("description");
    // A missing description becomes an empty string.
    if (d == null) return "";
    // Each newline becomes one space, so "a\nb" reads "a b". Carriage returns are left in place.
    d = d.replaceAll("\n", " ");
    return d;
  }

}
