/*
 * Names the debtor for an invoice candidate. It returns the looked-up name when a debtor id is
 * set, "?" when that id resolves to nothing, "Privat" when only a debitorId property exists, and
 * an empty string otherwise.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class InvoiceDebtor extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "debtor";
  private ResourceProvider<Debtor> debtorService;

  public InvoiceDebtor(ResourceProvider<Debtor> debtorService) {
    super(ID);
    this.debtorService = debtorService;
  }

  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    String debtorId = ic.getDebtorId();
    if (debtorId != null) {
      Debtor debtor = debtorService.getResource(ic.getDebtorId());
      if (debtor != null) {
        return debtor.getName();
      }
      else {
        // A set id that the provider cannot resolve is marked "?" so it stands apart from a
        // candidate that has no debtor at all.
        return "?";
      }
    }
    // We should check specific errors like $$DEBTOR_EXTERNAL_DEBTORID_MISSING$$
    if (ic.getProperty("debitorId") != null) {
      // This is reached only when there is no debtor id. Any debitorId property value is shown as
      // private, including the missing-id markers.
      return "Privat";
    }
    return "";
  }

}
