/*
 * Converts invoice candidates to and from JSON: source id, optional product type, status, cost and
 * debtor id, with both enums stored by name.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceFactory;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceJSONUtil extends ResourceJSONUtil<InvoiceCandidate> {
    public InvoiceJSONUtil() {
        super("invoice");
    }

    @Override
    protected JSONObject getResourceAsJSON(InvoiceCandidate ic, Version version) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("sourceId", ic.getSourceId());

        // Product type is optional, so the key is left out when it is null and getResource then
        // reads it as null.
        if(ic.getProductType() != null) {
            r.put("type", ic.getProductType().name());
        }

        // Status is required: unlike type it is written without a null check and read back with
        // valueOf.
        r.put("status", ic.getStatus().name());
        r.put("cost", ic.getCost());
        r.put("debitor", ic.getDebtorId());

        return r;
    }

    @Override
    protected InvoiceCandidate getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) throws JSONException {
        InvoiceCandidate.ProductType type = r.has("type") ? InvoiceCandidate.ProductType.valueOf(r.getString("type")) : null;
        // valueOf throws IllegalArgumentException for any string that is not exactly a constant
        // name; the same holds for the type read above.
        InvoiceCandidate.InvoiceStatus status = InvoiceCandidate.InvoiceStatus.valueOf(r.getString("status"));
        double cost = r.getDouble("cost");
        // The key is "debitor" in both directions while the getter is getDebtorId; renaming either
        // side alone breaks the round trip.
        String debitorId = valueOrNull(r, "debitor");

        return InvoiceFactory.createInvoiceCandidate(id, sourceId, date, type, status, cost, debitorId, properties, v);
    }
}
