/*
 * Stand-in for the e-conomic REST API (restapi.e-conomic.com). NOT the real service: it keeps what
 * it is sent (in memory, and as one JSON file per item when the setting "store" names a folder),
 * numbers customers and draft invoices, and sums the draft lines. Listens on 127.0.0.1 only.
 *
 * Start: java -cp <classpath> stubs.economic.EconomicStub [stubs/economic.properties]
 * Answers (each request needs the headers X-AppSecretToken and X-AgreementGrantToken, else 401):
 *   POST /customers          -> 201 {customerNumber, ...}     (400 without name/currency/customerGroup/paymentTerms/vatZone)
 *   GET  /customers/{number} -> 200 the customer, or 404
 *   POST /invoices/drafts    -> 201 {draftInvoiceNumber, netAmount, ...} (400 without customer.customerNumber/date/currency/layout/paymentTerms/recipient)
 *   GET  /invoices/drafts[/{number}] -> what was kept
 */
package stubs.economic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.StubHttp;

/**
 * Each POST is checked for required fields and numbered one past the highest number kept, under a
 * lock on its map. It is then kept in memory, and on disk when store is set, and sent back with
 * its number. GETs read the same maps, which getDrafts and getCustomers also hand to callers.
 */
public class EconomicStub {

    private final Properties settings;
    private final Map<Integer, JSONObject> customers = new ConcurrentSkipListMap<>();
    private final Map<Integer, JSONObject> drafts = new ConcurrentSkipListMap<>();

    public EconomicStub(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws IOException {
        Properties p = StubHttp.settings(args.length > 0 ? args[0] : null);
        HttpServer server = new EconomicStub(p).start(Integer.parseInt(p.getProperty("port", "5002")));
        System.out.println("e-conomic stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public HttpServer start(int port) throws IOException {
        return StubHttp.serve(port, settings, this::handle);
    }

    /** The draft invoices kept so far, by number. */
    public Map<Integer, JSONObject> getDrafts() {
        return drafts;
    }

    public Map<Integer, JSONObject> getCustomers() {
        return customers;
    }

    private static JSONObject error(String message, List<String> missing) {
        return new JSONObject().put("message", message).put("errorCode", "E04300").put("httpStatusCode", 400)
                .put("errors", new JSONObject().put("missing", new JSONArray(missing)));
    }

    private static List<String> missing(JSONObject o, String... names) {
        return java.util.Arrays.stream(names).filter(n -> !o.has(n) || o.isNull(n)).toList();
    }

    private void keep(String kind, int number, JSONObject o) throws IOException {
        String store = settings.getProperty("store");
        if (store != null && !store.isEmpty()) {
            Path dir = Path.of(store);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(kind + "-" + number + ".json"), o.toString(2), StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        String app = ex.getRequestHeaders().getFirst("X-AppSecretToken");
        String grant = ex.getRequestHeaders().getFirst("X-AgreementGrantToken");
        // Any non-empty pair of tokens is accepted, whatever its value. The real e-conomic API
        // rejects tokens that do not belong to a valid app and agreement.
        if (app == null || app.isEmpty() || grant == null || grant.isEmpty()) {
            StubHttp.json(ex, 401, new JSONObject().put("message", "Missing X-AppSecretToken or X-AgreementGrantToken").put("httpStatusCode", 401));
            return;
        }
        try {
            if (method.equals("POST") && path.endsWith("/customers")) {
                JSONObject c = new JSONObject(StubHttp.body(ex));
                List<String> miss = missing(c, "name", "currency", "customerGroup", "paymentTerms", "vatZone");
                if (!miss.isEmpty()) {
                    StubHttp.json(ex, 400, error("Validation exception.", miss));
                    return;
                }
                int number;
                synchronized (customers) {
                    number = customers.isEmpty() ? 1 : ((ConcurrentSkipListMap<Integer, JSONObject>) customers).lastKey() + 1;
                    c.put("customerNumber", number).put("self", "/customers/" + number);
                    customers.put(number, c);
                }
                keep("customer", number, c);
                StubHttp.json(ex, 201, c);
            } else if (method.equals("GET") && path.matches(".*/customers/\\d+")) {
                JSONObject c = customers.get(Integer.valueOf(path.substring(path.lastIndexOf('/') + 1)));
                StubHttp.json(ex, c == null ? 404 : 200, c == null ? new JSONObject().put("message", "Customer not found.").put("httpStatusCode", 404) : c);
            } else if (method.equals("POST") && path.endsWith("/invoices/drafts")) {
                JSONObject d = new JSONObject(StubHttp.body(ex));
                List<String> miss = missing(d, "customer", "date", "currency", "layout", "paymentTerms", "recipient");
                if (miss.isEmpty() && !d.getJSONObject("customer").has("customerNumber")) {
                    miss = List.of("customer.customerNumber");
                }
                if (!miss.isEmpty()) {
                    StubHttp.json(ex, 400, error("Validation exception.", miss));
                    return;
                }
                double net = 0;
                JSONArray lines = d.optJSONArray("lines");
                for (int i = 0; lines != null && i < lines.length(); i++) {
                    JSONObject l = lines.getJSONObject(i);
                    net += l.optDouble("quantity", 0) * l.optDouble("unitNetPrice", 0);
                    l.put("lineNumber", i + 1);
                }
                int number;
                synchronized (drafts) {
                    number = drafts.isEmpty() ? 1 : ((ConcurrentSkipListMap<Integer, JSONObject>) drafts).lastKey() + 1;
                    d.put("draftInvoiceNumber", number).put("netAmount", Math.round(net * 100) / 100.0).put("self", "/invoices/drafts/" + number);
                    drafts.put(number, d);
                }
                keep("draft", number, d);
                StubHttp.json(ex, 201, d);
            } else if (method.equals("GET") && path.endsWith("/invoices/drafts")) {
                StubHttp.json(ex, 200, new JSONObject().put("collection", new JSONArray(drafts.values())));
            } else if (method.equals("GET") && path.matches(".*/invoices/drafts/\\d+")) {
                JSONObject d = drafts.get(Integer.valueOf(path.substring(path.lastIndexOf('/') + 1)));
                StubHttp.json(ex, d == null ? 404 : 200, d == null ? new JSONObject().put("message", "Draft invoice not found.").put("httpStatusCode", 404) : d);
            } else {
                StubHttp.json(ex, 404, new JSONObject().put("message", "Not found: " + method + " " + path).put("httpStatusCode", 404));
            }
        } catch (JSONException e) {
            StubHttp.json(ex, 400, error("Invalid JSON: " + e.getMessage(), List.of()));
        }
    }
}
