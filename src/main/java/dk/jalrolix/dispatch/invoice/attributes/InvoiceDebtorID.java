/*
 * Shows the candidate's debitorId property, replacing the known missing-id markers with a readable
 * message.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.Map;
import java.util.Optional;

public class InvoiceDebtorID extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "debtorID";
  
  public InvoiceDebtorID() {
    super(ID);
  }
  
  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    // Both markers map to the same message, and any other value passes through unchanged. The map
    // is rebuilt on each call.
    Map<String,String> map = Map.of(
      "$$DEBTOR_EXTERNAL_DEBTORID_MISSING$$", "Debitor ID mangler",
      "$$PRIVATE_EXTERNAL_DEBTORID_MISSING$$", "Debitor ID mangler");
    // An absent property gives an empty string.
    return Optional.ofNullable(ic.getProperty("debitorId"))
      .map(id -> map.getOrDefault(id, id))
      .orElse("");
  }

}
