/*
 * Formats an invoice candidate's cost with two decimals, using a locale chosen once at
 * construction from a country code.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.Locale;

public class InvoiceCost extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "cost";
  /**
   * Used when no code is given or no available locale matches.
   */
  private Locale locale = Locale.US;

  public InvoiceCost(String locale) {
    super(ID);
    if (locale != null) {
      // The first available locale whose country equals the code wins, so its language depends on
      // the order of the JVM's locale list.
      for (Locale l : Locale.getAvailableLocales()) {
        if (l.getCountry().equals(locale)) {
          this.locale = l;
          break;
        }
      }
    }
  }
  
  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    // With the US default, a cost of 12.5 becomes "12.50".
    return String.format(this.locale, "%.2f", ic.getCost());
  }

}
