/*
 * Runs one server for all tests: startServer seeds property files for tenant "jobs" in the working
 * folder, starts a TestServer with the invoice and measurement modules switched on, logs in and
 * stores a shared data set. The tests build on that data and on the static key, so their checks
 * assume it exists. The helpers put, get and send wrap each resource in the "kind"/"data" envelope
 * and add the key header. Work the server does in the background is polled with waitFor.
 * restoreProperties puts the system properties back and deletes the seed folder.
 */
package dk.jalrolix.dispatch.core.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dk.jalrolix.dispatch.TestServer;

/**
 * The server started as CoreServer starts it, on free ports with SQLite in a temp folder, and the
 * tenant's data API, smartboard, modules and console jobs used over HTTP and telnet.
 */
class ServerJobsTest {

    /**
     * The tenant name is both the URL path segment and the name of the seed folder in the working
     * folder.
     */
    private static final String TENANT = "jobs";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Fixed once at class load, so every test uses the same dates as the data stored in
     * startServer.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private static final LocalDate TOMORROW = TODAY.plusDays(1);

    /**
     * A static temp folder, shared by all tests, serves as the server's user.home.
     */
    @TempDir
    static Path home;

    private static TestServer server;
    /**
     * Null until login returns; send adds the key header only once it is set.
     */
    private static String key;

    @BeforeAll
    static void startServer() throws Exception {
        // The invoice and measurement modules: listed in the tenant's seeded "modules" set and
        // switched on by their settings
        Path seed = Path.of(TENANT, "properties");
        // The relative path puts the seed in the working folder; it is written before the server
        // starts so the tenant finds the sets when it first loads.
        Files.createDirectories(seed);
        // Written in the XML format read by java.util.Properties.loadFromXML, with one entry per
        // module set.
        Files.writeString(seed.resolve("modules.prop"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
                + module("dk.jalrolix.dispatch.invoice") + module("dk.jalrolix.dispatch.measurement") + "</properties>\n");
        // An SLA without the optional pattern property
        Files.writeString(seed.resolve("sla.prop"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
                + "<entry key=\"s1\">{\"id\":\"s1\",\"name\":\"Planning board\",\"properties\":\"{}\"}</entry>\n</properties>\n");
        // The extra settings come in name, value pairs: the database subdirectory "db", and the
        // two module switches, whose names are prefixed with the tenant name.
        server = new TestServer(home, TENANT, "database.subdirectory", "db", TENANT + ".dk.jalrolix.dispatch.invoice", "true",
                TENANT + ".dk.jalrolix.dispatch.measurement", "true").start();
        // login waits, for up to a minute, until the tenant's data API stops answering 503.
        key = server.login();

        // One customer with a weekly agreement whose visits fall between 8:00 and 10:00, an
        // employee, a route group and a route driven by the employee every day
        Map<String, String> hours = new HashMap<>();
        for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
            // "480:120" matches the 8:00 to 10:00 window above: 480 minutes is 8:00, and 120
            // minutes later is 10:00.
            hours.put(day, "480:120");
        }
        // The empty geolocation list is itself wrapped as a resource in a kind/data envelope.
        JSONObject noLocations = fold("dispatch#geolocations", new JSONObject().put("geolocations", new JSONArray()));
        // properties is sent as a JSON string, not as a nested object, hence toString.
        put("customer", "c1", new JSONObject().put("fullname", "Customer One").put("geoLocations", noLocations)
                .put("properties", new JSONObject().put("rgroup", "g1").toString()));
        put("employee", "e1", new JSONObject().put("fullname", "Employee One").put("geoLocations", noLocations)
                .put("properties", new JSONObject().put("rgroup", "g1").toString()));
        put("serviceagreement", "sa1", new JSONObject().put("duration", 30).put("customer", "c1").put("start", TODAY.toString())
                .put("frequency", "weekly:1:0:1").put("visithours", new JSONObject(hours)).put("description", "Morning help"));
        put("routegroup", "rg1", new JSONObject().put("properties", new JSONObject().put("name", "Group one").toString()));
        put("route", "r1", new JSONObject().put("sourceId", "e1").put("properties",
                new JSONObject().put("routegroup", "rg1").put("ActiveOnDayGroups", "Week days,Week end").toString()));
        // A visit at 14:00, outside the agreement's hours
        put("servicevisit", "v1", new JSONObject().put("origin", "Calendar").put("route", "r1").put("serviceagreement", "sa1")
                .put("sourceId", "sa1").put("date", TOMORROW.toString()).put("from", 14 * 60).put("duration", 30));
    }

    @AfterAll
    static void restoreProperties() throws Exception {
        // Properties are restored before the seed folder is removed.
        server.restore();
        TestServer.deleteSeed(TENANT);
    }

    @Test
    void dataApiStoresAndQueriesEachResourceType() throws Exception {
        // A day route's id is the route id, "@", and tomorrow's date as two-digit day, month and
        // year.
        String dayRouteId = "r1@" + TOMORROW.format(DateTimeFormatter.ofPattern("dd-MM-yy"));
        put("dayrouteheader", dayRouteId, new JSONObject().put("route", "r1").put("employee", "e1")
                .put("defaultEmployeeAssigned", false).put("date", TOMORROW.toString()));
        put("rotavisit", "rv1", new JSONObject().put("sourceId", "sa1").put("customer", "c1").put("route", "r1")
                .put("anchorDate", TOMORROW.toString()).put("from", 9 * 60).put("duration", 30));
        put("note", "n1", new JSONObject().put("resourceId", "c1").put("sourceId", "c1").put("created", TODAY + " 08:00")
                .put("expire", "2099-01-01 00:00").put("note", "Key under the mat"));
        put("propertySet", "ps1", new JSONObject().put("properties", new JSONObject().put("a", "b").toString()));

        assertEquals("Customer One", get("/resources/customer/ids/c1").getString("fullname"));
        assertEquals("Employee One", get("/resources/employee/ids/e1").getString("fullname"));
        assertEquals("c1", get("/resources/serviceagreement/ids/sa1").getString("customer"));
        // Changed twice in a row: its update event looks up its visits from today on, with no end
        for (int duration : new int[]{40, 45}) {
            // Each put sends back the version just read, so it counts as an update of the stored
            // agreement and not a new one.
            put("serviceagreement", "sa1", get("/resources/serviceagreement/ids/sa1").put("duration", duration));
        }
        assertEquals(45, get("/resources/serviceagreement/ids/sa1").getInt("duration"));
        assertTrue(get("/resources/routegroup/ids/rg1").getString("properties").contains("Group one"));
        assertEquals("e1", get("/resources/route/ids/r1").getString("sourceId"));
        assertEquals("e1", get("/resources/dayrouteheader/ids/" + dayRouteId).getString("employee"));
        assertEquals(14 * 60, get("/resources/servicevisit/ids/v1").getInt("from"));
        assertEquals(9 * 60, get("/resources/rotavisit/ids/rv1").getInt("from"));
        assertEquals("Key under the mat", get("/resources/note/ids/n1").getString("note"));
        assertTrue(get("/resources/propertySet/ids/ps1").getString("properties").contains("\"a\""));

        // The history list wraps each entry, so the fullname sits under that entry's "data".
        assertEquals("Customer One", list(get("/resources/customer/resourcehistory/c1"), "customers").getJSONObject(0)
                .getJSONObject("data").getString("fullname"));
        assertEquals("v1", firstId(get("/resources/servicevisit/sourceIds/ServiceAgreement/sa1/trunk"), "servicevisits"));
        assertEquals("n1", firstId(get("/resources/note/sourceIds/Customer/c1/trunk"), "notes"));
        // The range TODAY to TOMORROW includes v1, which is dated tomorrow.
        assertEquals("v1", firstId(get("/resources/servicevisit/date/trunk/" + TODAY + "/" + TOMORROW), "servicevisits"));
        assertEquals(dayRouteId, firstId(get("/resources/dayrouteheader/date/trunk/" + TOMORROW + "/" + TOMORROW), "dayrouteheaders"));

        // Violations are computed after the visit is stored, so they are polled for up to 100
        // tries of 100 ms.
        assertTrue(waitFor(() -> list(get("/resources/violation/sourceIds/ServiceVisit/v1/trunk"), "violations").toString()
                .contains("Visit_OutsideServiceAgreementHours"), 100), "violation for the visit at 14:00");
    }

    @Test
    void smartboardTranslatorAndClientLogAnswer() throws Exception {
        String dayRouteId = "r1@" + TOMORROW.format(DateTimeFormatter.ofPattern("dd-MM-yy"));
        assertTrue(get("/smartboard/calendars").getJSONArray("calendars").toList().contains("main"));
        assertEquals(dayRouteId, get("/smartboard/dayroutes/r1/" + TOMORROW).getString("id"));

        // The report is read with send, not get, because its routes sit at the top level and not
        // under "data".
        JSONObject report = new JSONObject(send("GET", "/" + TENANT + "/smartboard/dayroutes/reports?headerids=" + dayRouteId, null, null).body());
        JSONObject route = report.getJSONArray("routes").getJSONObject(0);
        assertEquals("r1", route.getJSONObject("header").getString("routeName"));
        assertTrue(route.getJSONArray("visits").toString().contains("Customer One"));
        String html = send("GET", "/" + TENANT + "/smartboard/dayroutes/reports/html?headerids=" + dayRouteId, null, null).body();
        // URLEncoder turns the space into "+", so the page must contain "Customer+One".
        assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains(URLEncoder.encode("Customer One", StandardCharsets.UTF_8)), html);

        // The translator reads the tenant's gui_language_dk property set
        long version = get("/resources/propertySet/ids/gui_language_dk").getLong("version");
        // Reusing the stored version makes this put an update of the existing set.
        put("propertySet", "gui_language_dk", new JSONObject().put("version", version)
                .put("properties", new JSONObject().put("customer", "Borger").toString()));
        // The translation is polled for up to 50 tries of 100 ms until the new value comes
        // through.
        assertTrue(waitFor(() -> "Borger".equals(new JSONObject(send("GET", "/" + TENANT + "/translator/translate?key=customer", null, null).body())
                .optString("value")), 50));

        JSONObject message = new JSONObject().put("subsystem", "gui.test").put("msg", "hello").put("id", "client1")
                .put("time", Long.toString(System.currentTimeMillis())).put("lvl", "info");
        // The whole answer body is compared, so any extra field would fail the test.
        assertEquals("{\"success\":true}", send("POST", "/" + TENANT + "/clientlog/log",
                new JSONObject().put("messages", new JSONArray().put(message)).toString(), "application/json").body());
    }

    @Test
    void clientStopwatchLogIsTakenWhenAnSLAHasNoPattern() throws Exception {
        // The message uses the stopwatch subsystem and "name=value" format, which is handled here
        // while SLA "s1" has no pattern property.
        JSONObject message = new JSONObject().put("subsystem", "guistopwatch.planning").put("msg", "methodName=open, elapsedTimeInMiliSec=120")
                .put("id", "client1").put("time", Long.toString(System.currentTimeMillis())).put("lvl", "info");
        assertEquals("{\"success\":true}", send("POST", "/" + TENANT + "/clientlog/log",
                new JSONObject().put("messages", new JSONArray().put(message)).toString(), "application/json").body());
    }

    @Test
    void invoiceAndMeasurementModulesAnswerWhenSwitchedOn() throws Exception {
        // The visit gets an invoice candidate
        assertTrue(waitFor(() -> new JSONObject(send("GET", "/" + TENANT + "/invoice/invoices/type/ServiceVisit/" + TODAY + "/" + TOMORROW, null, null)
                .body()).toString().contains("\"sourceId\":\"v1\""), 100));

        long now = System.currentTimeMillis();
        // Measurements use their own envelope kind, not the "dispatch#" kind that put gives.
        JSONObject measurement = fold("tracking#measurement", new JSONObject().put("sensorid", "s1").put("type", "temperature")
                .put("timestamp", now).put("measurement", "21.5"));
        assertEquals(200, send("POST", "/" + TENANT + "/measurement/measurements", measurement.toString(), "application/json").statusCode());
        // "%20" encodes the space between date and time, giving the range from today 00:00 to
        // tomorrow 00:00.
        JSONObject measurements = get("/measurement/measurements/s1/" + TODAY + "%2000:00/" + TOMORROW + "%2000:00");
        assertEquals(List.of("21.5"), measurements.getJSONArray("measurements").toList());
        assertEquals(List.of("21.5"), get("/measurement/measurements/s1/" + TODAY + "%2000:00").getJSONArray("measurements").toList());
        // One stored measurement gives a count list of [1].
        assertEquals(List.of(1), get("/measurement/measurementCounts/s1").getJSONArray("counts").toList());
    }

    @Test
    void consoleTriggeredJobsDoTheirWork() throws Exception {
        // A user without an employee, for the database cleanup to remove
        assertEquals(200, send("POST", "/" + TENANT + "/authentication/createuser", "userid=ghost&password=pw&externalsystemid=nobody",
                "application/x-www-form-urlencoded").statusCode());
        // The daily report is written into this folder, which is passed to the console command.
        Path reports = Files.createDirectories(home.resolve("reports"));
        // A stored set changed in its seed file, for reloadPropertySet to bring in
        put("propertySet", "reloaded", new JSONObject().put("properties", new JSONObject().put("a", "stored").toString()));
        // The file is written after the stored set, so the stored value "stored" and the file's
        // "file" differ, and the later check shows which one was brought in.
        Files.writeString(Path.of(TENANT, "properties", "reloaded.prop"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties><entry key=\"a\">file</entry></properties>\n");
        // The console listens on the port that TestServer put into the console port property.
        try (Socket socket = new Socket("127.0.0.1", server.consolePort);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            // The greeting is read first, so each later read starts at a command's own answer.
            readUntil(in, "Available tenants");
            // Each command's "Execution complete" is read before the next command is sent, so the
            // jobs run one after another.
            out.println(TENANT + ".triggerJob lockDayRoute");
            readUntil(in, "Execution complete");
            out.println(TENANT + ".databaseCleanup");
            readUntil(in, "Execution complete");
            // dailyreport takes the target folder and the date, separated by spaces.
            out.println(TENANT + ".dailyreport " + reports + " " + TODAY);
            assertTrue(readUntil(in, "Execution complete").contains("Generating daily report for " + TODAY));
            out.println(TENANT + ".reloadPropertySet reloaded");
            readUntil(in, "Execution complete");
        }
        // Route r1 has no working hours, so today's day route is past its lock time
        assertTrue(waitFor(() -> get("/smartboard/dayroutes/r1/" + TODAY).getString("properties").contains("\"lockedToCalendar\":\"true\""), 100));
        // Once the cleanup has removed "ghost", looking it up answers 400.
        assertEquals(400, send("GET", "/" + TENANT + "/authentication/user/ghost", null, null).statusCode());
        assertTrue(get("/resources/propertySet/ids/reloaded").getString("properties").contains("\"a\":\"file\""));
        // The report file is read as text and parsed as JSON with the same routes layout that the
        // report endpoint returns.
        String daily = Files.readString(reports.resolve("Daily-report-" + TODAY + ".pdf"));
        assertEquals("r1", new JSONObject(daily).getJSONArray("routes").getJSONObject(0).getJSONObject("header").getString("routeName"));
    }

    private static String module(String id) {
        // Each module is stored with "active" set to "false"; the system properties passed at
        // start switch them on.
        String json = new JSONObject().put("id", id).put("name", id).put("properties", "{\"active\":\"false\"}").toString();
        // "&" is escaped first, so the ampersands of the "&lt;" and "&gt;" entities added
        // afterwards are not escaped again.
        return "<entry key=\"" + id + "\">" + json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</entry>\n";
    }

    /**
     * Every resource body has this shape: its kind, and the resource fields under "data".
     */
    private static JSONObject fold(String kind, JSONObject data) {
        return new JSONObject().put("kind", kind).put("data", data);
    }

    /**
     * PUT a resource as the admin user, with the version fields every resource carries (a new one
     * unless the fields name the version changed).
     */
    private static void put(String type, String id, JSONObject fields) throws Exception {
        // Changes the caller's object in place; the version is 0 for a new resource unless the
        // fields already carry one, as in the updates above.
        fields.put("id", id).put("version", fields.optLong("version", 0)).put("state", "Created").put("editor", "System administrator")
                .put("timestamp_m", System.currentTimeMillis()).put("timestamp", "2000-01-01 00:00")
                .put("propertyUpdateOnly", false);
        // properties is always sent, as the JSON string "{}" when a test gives none.
        if (!fields.has("properties")) {
            fields.put("properties", "{}");
        }
        HttpResponse<String> response = send("PUT", "/" + TENANT + "/resources/" + type + "/ids/" + id,
                fold("dispatch#" + type, fields).toString(), "application/json");
        // The failure message carries the type and the server's body, to show why a put was
        // refused.
        assertEquals(200, response.statusCode(), type + " " + response.body());
    }

    private static JSONObject get(String path) {
        HttpResponse<String> response = send("GET", "/" + TENANT + path, null, null);
        assertEquals(200, response.statusCode(), path + " " + response.body());
        // Returns only the "data" object, and throws JSONException if the answer has none.
        return new JSONObject(response.body()).getJSONObject("data");
    }

    private static JSONArray list(JSONObject data, String name) {
        return data.getJSONArray(name);
    }

    private static String firstId(JSONObject data, String name) {
        // Throws JSONException when the list is empty, so an empty result fails the calling
        // assertion.
        return list(data, name).getJSONObject(0).getJSONObject("data").getString("id");
    }

    private static HttpResponse<String> send(String method, String path, String body, String contentType) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.root + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (key != null) {
            request.header(TestServer.KEY, key);
        }
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects lines up to and including the first one containing end; it returns early only if
     * the console closes the stream.
     */
    private static String readUntil(BufferedReader in, String end) throws Exception {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line).append('\n');
            if (line.contains(end)) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Failed asserts inside get throw AssertionError, so a non-200 answer counts as not there yet,
     * just like a false result; after tries times 100 ms it returns false for the caller to
     * assert.
     */
    private static boolean waitFor(BooleanSupplier condition, int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException | AssertionError e) {
                // not there yet
            }
            Thread.sleep(100);
        }
        return false;
    }
}
