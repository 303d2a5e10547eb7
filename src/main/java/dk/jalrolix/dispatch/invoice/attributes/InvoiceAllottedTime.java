/*
 * Shows the candidate's allottedTime property as it is stored, with no parsing.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class InvoiceAllottedTime extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "allottedtime";
  
  /**
   * The property key is in camel case, while the attribute ID is all lower case.
   */
  public static final String ALLOTTED_TIME = "allottedTime";
  
  public InvoiceAllottedTime() {
    super(ID);
  }

  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    String s = ic.getProperty(ALLOTTED_TIME);
    // A missing property becomes an empty string so the column never holds null.
    if (s == null) return "";
    return s;
  }

}
