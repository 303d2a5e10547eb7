/*
 * Checks the invoice export's calls to the accounting API against EconomicStub, an in-process HTTP
 * server started on a free port. The test creates a customer through EconomicAPIClient, reads it
 * back, and posts an invoice draft that embeds that customer. It then reads the stored draft
 * straight out of the stub to check the customer name and the net amount. It also checks that a
 * draft missing its required fields is refused. The server is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package dk.jalrolix.dispatch.invoice.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.economic.EconomicStub;

/** The invoice export's calls to e-conomic, against the e-conomic stand-in. */
class EconomicAPIClientTest {

    @Test
    void invoiceDraftReachesEconomic() throws Exception {
        EconomicStub economic = new EconomicStub(new Properties());
        // Port 0 makes the server bind any free port; the client URL is built from the port it
        // actually got.
        HttpServer server = economic.start(0);
        try {
            EconomicAPIClient client = new EconomicAPIClient("http://127.0.0.1:" + server.getAddress().getPort(), "app", "grant");
            String customerId = client.createCustomer(new JSONObject().put("currency", "DKK").put("name", "Karen Jensen")
                    .put("customerGroup", new JSONObject().put("customerGroupNumber", 1))
                    .put("paymentTerms", new JSONObject().put("paymentTermsNumber", 1))
                    .put("vatZone", new JSONObject().put("vatZoneNumber", 1)).toString());
            // The customer as the API returns it, with every field the server filled in, goes into
            // the draft as both customer and recipient.
            JSONObject customer = client.getCustomer(customerId);
            JSONObject draft = new JSONObject().put("currency", "DKK").put("customer", customer).put("recipient", customer)
                    .put("date", "2026-12-01").put("layout", new JSONObject().put("layoutNumber", 21))
                    .put("paymentTerms", new JSONObject().put("paymentTermsNumber", 1))
                    .put("lines", new JSONArray().put(new JSONObject().put("quantity", 1.5).put("unitNetPrice", 200.0)));

            // createInvoice returns the new draft's id as a string.
            String draftId = client.createInvoice(draft.toString());

            // The stub keys its drafts by Integer, so the string id has to be parsed before the
            // lookup.
            JSONObject kept = economic.getDrafts().get(Integer.valueOf(draftId));
            assertEquals("Karen Jensen", kept.getJSONObject("customer").getString("name"));
            // The server works out netAmount from the line; the test never sends it: quantity 1.5
            // × unitNetPrice 200.0 = 300.0.
            assertEquals(300.0, kept.getDouble("netAmount"));
            // A draft holding only a currency must fail, and createInvoice must report that as
            // IllegalArgumentException rather than return an id.
            assertThrows(IllegalArgumentException.class, () -> client.createInvoice(new JSONObject().put("currency", "DKK").toString()));
        } finally {
            server.stop(0);
        }
    }
}
