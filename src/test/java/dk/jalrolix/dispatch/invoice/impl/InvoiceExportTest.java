/*
 * Starts an e-conomic stub HTTP server on a free port, and a test server for tenant inv whose seed
 * property files switch on the invoice module and the Economic export connector. It then drives
 * the export through the server's REST interface. The put, get and send helpers share the server's
 * URL and the key from login. put wraps fields in the kind and data envelope with the version
 * fields, get unwraps the data object, and every call must answer 200. The flow polls for the
 * candidate, approves it, files the command, then polls the stub for a draft. Whatever the
 * outcome, the finally block stops both servers and deletes the seed.
 */
package dk.jalrolix.dispatch.invoice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import dk.jalrolix.dispatch.TestServer;
import stubs.economic.EconomicStub;

/**
 * The invoice export to e-conomic as the program runs it: a completed visit of a privately paid
 * agreement becomes an invoice candidate, the client approves it and files an invoice command, and
 * the export sends the customer and the invoice draft to the e-conomic stand-in.
 */
class InvoiceExportTest {

    /**
     * Also the name of the seed directory and the prefix of the connector settings passed to the
     * server.
     */
    private static final String TENANT = "inv";

    @TempDir
    Path home;

    private TestServer server;
    private String key;

    @Test
    void approvedVisitReachesEconomicAsAnInvoiceDraft() throws Exception {
        EconomicStub economic = new EconomicStub(new Properties());
        // Port 0 lets the system choose a free port; the chosen port is read back from the
        // server's address below.
        HttpServer economicServer = economic.start(0);
        // The seed lies under the working directory rather than the temporary home, so finally
        // deletes it by tenant name.
        Path seed = Files.createDirectories(Path.of(TENANT, "properties"));
        try {
            // The module's properties field is itself a JSON string inside the JSON value, and
            // properties() then escapes that value for XML.
            Files.writeString(seed.resolve("modules.prop"), properties("dk.jalrolix.dispatch.invoice",
                    new JSONObject().put("id", "dk.jalrolix.dispatch.invoice").put("name", "invoice").put("properties", "{\"active\":\"true\"}").toString()));
            Files.writeString(seed.resolve("featureconfiguration.prop"), properties("invoiceExport.enabled", "true", "invoiceExport.connector", "Economic"));
            // The connector settings are key-value pairs prefixed with the tenant, and the base
            // URL points at the port the stub was given.
            server = new TestServer(home, TENANT, TENANT + ".economicConnectorBaseUrl", "http://127.0.0.1:" + economicServer.getAddress().getPort() + "/",
                    TENANT + ".economicConnectorToken", "app", TENANT + ".economicConnectorAgreementGrantToken", "grant").start();
            // login must come before any put or get, since send adds the key it returns to every
            // request.
            key = server.login();
            LocalDate today = LocalDate.now();

            // 30 minutes at 5.50 a minute, paid by the customer
            put("customer", "c1", new JSONObject().put("fullname", "Customer One").put("geoLocations",
                    new JSONObject().put("kind", "dispatch#geolocations").put("data", new JSONObject().put("geolocations", List.of()))));
            // The agreement's properties field is a JSON string holding invoice.payer true and
            // invoice.minCost 5.5, the rate behind the cost asserted below. visithours maps every
            // English weekday name to the same value.
            put("serviceagreement", "sa1", new JSONObject().put("duration", 30).put("customer", "c1").put("start", today.toString())
                    .put("frequency", "weekly:1:0:1").put("description", "Morning help").put("visithours", new JSONObject(Stream.of(DayOfWeek.values())
                            .collect(Collectors.toMap(d -> d.getDisplayName(TextStyle.FULL, Locale.ENGLISH), d -> "480:120"))))
                    .put("properties", new JSONObject().put("invoice.payer", "true").put("invoice.minCost", "5.5").toString()));
            put("route", "r1", new JSONObject());
            // A completed 30-minute visit today, tied to agreement sa1 and route r1; it is the
            // source the candidate is looked up by.
            put("servicevisit", "v1", new JSONObject().put("origin", "Calendar").put("route", "r1").put("serviceagreement", "sa1")
                    .put("sourceId", "sa1").put("date", today.toString()).put("from", 8 * 60).put("duration", 30)
                    .put("properties", new JSONObject().put("state", "Completed").toString()));

            // The client approves the candidate and asks for the export, as the invoice tab does
            JSONObject candidate = null;
            // Polls every 100 ms, up to 100 times (about 10 seconds), until the visit's first
            // invoice reports ReadyForApproval; if it never does, candidate stays null and the
            // next line fails.
            for (int i = 0; i < 100 && candidate == null; i++) {
                Thread.sleep(100);
                JSONObject c = get("/resources/invoice/sourceIds/ServiceVisit/v1/trunk").getJSONArray("invoices").optJSONObject(0);
                candidate = c != null && c.getJSONObject("data").getString("status").equals("ReadyForApproval") ? c.getJSONObject("data") : null;
            }
            // 30 minutes at 5.5 gives 30 × 5.5 = 165.0.
            assertEquals(165.0, candidate.getDouble("cost"));
            // The invoice tab asks for each product type in turn; the visit's candidate comes back only under its own
            String days = "/" + today + "/" + today;
            // The same day serves as both start and end of the period.
            assertEquals(1, get("/invoice/invoices/type/ServiceVisit" + days).getJSONArray("invoices").length());
            assertEquals(0, get("/invoice/invoices/type/Transport" + days).getJSONArray("invoices").length());
            // The server's candidate is sent back with only its status changed; put keeps the
            // version it carries and overwrites the other version fields.
            put("invoice", candidate.getString("id"), candidate.put("status", "Approved"));
            // The command names the approved candidate by id and carries the heading text that
            // must appear in the draft's notes.
            put("command", "cmd1", new JSONObject().put("properties", new JSONObject().put("type", "invoice")
                    .put("candidates", candidate.getString("id")).put("title", "Periode: i dag").put("invoiceExport", "requested").toString()));

            // Up to 600 polls of 100 ms, about a minute; if no draft arrives, next() below throws
            // and the test fails.
            for (int i = 0; i < 600 && economic.getDrafts().isEmpty(); i++) {
                Thread.sleep(100);
            }
            JSONObject draft = economic.getDrafts().values().iterator().next();
            assertEquals("Customer One", draft.getJSONObject("customer").getString("name"));
            assertEquals("Periode: i dag", draft.getJSONObject("notes").getString("heading"));
            JSONObject line = draft.getJSONArray("lines").getJSONObject(0);
            // The line bills half an hour at 330, which is 60 × 5.5, so 0.5 × 330 again totals
            // 165.0.
            assertEquals(0.5, line.getDouble("quantity"));
            assertEquals(330.0, line.getDouble("unitNetPrice"));
            // The description must begin with the agreement's description, and the line's JSON is
            // the failure message.
            assertTrue(line.getString("description").startsWith("Morning help"), line.toString());
            // The customer went to e-conomic once and got the number e-conomic gave it
            assertEquals(1, economic.getCustomers().size());
            // The debitor number stored in customer c1's properties must equal the customerNumber
            // given in the draft.
            assertEquals(draft.getJSONObject("customer").get("customerNumber").toString(),
                    new JSONObject(get("/resources/customer/ids/c1").getString("properties")).getString("invoice.debitorId"));
        } finally {
            // server stays null if start failed, so restore runs only on a started server.
            if (server != null) {
                server.restore();
            }
            economicServer.stop(0);
            TestServer.deleteSeed(TENANT);
        }
    }

    /**
     * Writes the Java XML properties format from alternating key and value arguments, so the count
     * must be even. Values are escaped for & and <, while keys are written as given; for example,
     * properties("a", "x<y") gives an entry with key a and text x&lt;y.
     */
    private static String properties(String... entries) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append("<entry key=\"").append(entries[i]).append("\">").append(entries[i + 1].replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</entry>\n");
        }
        return xml.append("</properties>\n").toString();
    }

    /** PUT a resource as the admin user, with the version fields every resource carries. */
    private void put(String type, String id, JSONObject fields) throws Exception {
        // A version already in fields is kept, otherwise 0 is used; state, editor and both
        // timestamps are always overwritten.
        fields.put("id", id).put("version", fields.optLong("version", 0)).put("state", "Created").put("editor", "System administrator")
                .put("timestamp_m", System.currentTimeMillis()).put("timestamp", "2000-01-01 00:00").put("propertyUpdateOnly", false);
        // properties is sent as a JSON string, the empty object when none was given.
        if (!fields.has("properties")) {
            fields.put("properties", "{}");
        }
        // PUT to /resources/type/ids/id, with the fields wrapped as data under kind dispatch#type.
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(server.url + "/resources/" + type + "/ids/" + id))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
                        new JSONObject().put("kind", "dispatch#" + type).put("data", fields).toString())));
        // The type and the response body form the failure message.
        assertEquals(200, response.statusCode(), type + " " + response.body());
    }

    private JSONObject get(String path) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(server.url + path)).GET());
        assertEquals(200, response.statusCode(), path + " " + response.body());
        // Returns only the data member of the response envelope; a response without it throws.
        return new JSONObject(response.body()).getJSONObject("data");
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // A new HttpClient for each request; the key header carries the value login returned,
        // which is null before login.
        return HttpClient.newHttpClient().send(request.header(TestServer.KEY, key).build(), HttpResponse.BodyHandlers.ofString());
    }
}
