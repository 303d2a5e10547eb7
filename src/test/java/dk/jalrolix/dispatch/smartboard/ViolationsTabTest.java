/*
 * Seeds a tenant before the server and client start, then checks what the client's violations tab
 * shows. The settings are written as Java XML property files into a TENANT folder before the
 * server is started. The customer, the agreement and the visits are sent over HTTP with the admin
 * key. The test then waits until the server lists both violations, and only after that starts the
 * client. The client is started and logged in with ClientStartTest's helpers. stop, which
 * DutyRosterTabTest also uses, deactivates the client, takes its calendars offline and disposes
 * its window, so later tests in the JVM are not disturbed.
 */
package dk.jalrolix.dispatch.smartboard;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.webservice.client.Client;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.gui.PlanAFrame;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.login.UserLoginDialog;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ViolationsForVisitsTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.smartboard.webclient.CalendarServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ServiceVisitServiceProxy;

/**
 * The client started against a tenant that already holds two visits outside their agreement's
 * hours: its violations tab lists both violations for their day, sorted and drawn as the tab shows them.
 */
class ViolationsTabTest {

    /**
     * Tenant id and the name of its seed folder, which restore deletes.
     */
    private static final String TENANT = "violationstab";

    @TempDir
    static Path home;

    private static TestServer server;

    @AfterAll
    static void restore() throws Exception {
        if (server != null) server.restore();
        System.clearProperty(AuthenticationTokenUtil.getHeaderName());
        TestServer.deleteSeed(TENANT);
    }

    @Test
    void violationsTabListsTheViolationsOfVisitsOutsideTheirAgreementsHours() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        // The tenant's settings as the README seeds them: a role, the violations tab, its view
        Path seed = Files.createDirectories(Path.of(TENANT, "properties"));
        // The role's properties are a JSON string inside the role's JSON, hence the doubled
        // escaping. It is the only role, so pickRole finds a combo box with one item.
        prop(seed, "roles", "1", "{\"id\":\"1\",\"name\":\"Planner\",\"properties\":\"{\\\"profiles\\\":\\\"admin,config,user\\\"}\"}");
        // Turns on the violations tab in the tenant's GUI settings.
        prop(seed, "gui_config", "MainPanel.Tabs.violations", "true");
        prop(seed, "attributesViolation", "r:default", "default;type,subtype,from,to");
        // Started only after the seed files are written, so the server has them from the start.
        server = new TestServer(home, TENANT).start();
        // The admin key is put in the header property for the data requests that follow.
        System.setProperty(AuthenticationTokenUtil.getHeaderName(), server.login());

        // An agreement for visits between 8:00 and 10:00, and two visits tomorrow afternoon
        LocalDate day = LocalDate.now().plusDays(1);
        // 480:120 for each day is start minute 480 (8:00) for 120 minutes, giving the 8:00 to
        // 10:00 window.
        Map<String, String> hours = new HashMap<>();
        for (String d : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
            hours.put(d, "480:120");
        }
        // The customer carries a geoLocations object, here with an empty list.
        put("customer", "c1", new JSONObject().put("fullname", "Customer One")
                .put("geoLocations", new JSONObject().put("kind", "dispatch#geolocations").put("data", new JSONObject().put("geolocations", new JSONArray()))));
        // The agreement starts today and covers every day of the week, so tomorrow's visits fall
        // under it.
        put("serviceagreement", "sa1", new JSONObject().put("duration", 30).put("customer", "c1").put("start", LocalDate.now().toString())
                .put("frequency", "weekly:1:0:1").put("visithours", new JSONObject(hours)).put("description", "Morning help"));
        // Visits at minute 840 (14:00) and 960 (16:00), 30 minutes each, both after the window
        // ends at 10:00; their ids, v840 and v960, come from the start minute.
        for (int from : new int[]{14 * 60, 16 * 60}) {
            put("servicevisit", "v" + from, new JSONObject().put("origin", "Calendar").put("route", "r1").put("serviceagreement", "sa1")
                    .put("sourceId", "sa1").put("date", day.toString()).put("from", from).put("duration", 30));
        }
        // Both violations held by the server before the client starts
        waitFor(() -> {
            try {
                // Two occurrences of the violation type split the listing into three parts, as in
                // a X b X c; one violation gives two parts and a third gives four.
                return Client.getAuth(server.url + "/resources/violation/ids?since=0").split("Visit_OutsideServiceAgreementHours").length == 3;
            } catch (Exception e) {
                // A failed request counts as not ready yet, and polling goes on.
                return false;
            }
        });

        // The client as its README start runs it, logged in with the role
        server.set("host", server.url);
        server.set("systemId", TENANT);
        SmartboardServiceOSGi client = ClientStartTest.startClient();
        ClientStartTest.type(waitFor(() -> window(w -> w instanceof UserLoginDialog)), "admin", "admin");
        Window frame = ClientStartTest.pickRole();

        // The visits' page of the tab, its date set to the visits' day
        ViolationsForVisitsTableToolbar visits = waitFor(() -> find(frame, ViolationsForVisitsTableToolbar.class, t -> true));
        ResourceTable<?> table = find(visits.getParent(), ResourceTable.class, t -> true);
        // The date is set on the event thread and waited for; the table then loads that day's
        // violations.
        SwingUtilities.invokeAndWait(() -> find(visits, AttributeDate.class, d -> true).setDate(day));
        // Exactly two rows: one violation for each visit.
        waitFor(() -> table.getRowCount() == 2);
        SwingUtilities.invokeAndWait(() -> {
            // As the tab sorts them (by its first column, the type) and draws each cell
            table.getRowSorter().allRowsChanged();
            for (int row = 0; row < table.getRowCount(); row++) {
                for (int col = 0; col < table.getColumnCount(); col++) {
                    table.prepareRenderer(table.getCellRenderer(row, col), row, col);
                }
            }
            // Still two rows after sorting and rendering, none dropped and none added.
            assertEquals(2, table.getRowCount());
        });
        stop(client, frame, server);
    }

    /**
     * The client stopped for the tests after it in this JVM. Its visit calendars poll on after
     * deactivate; offline, they send no request whose refusal (the session key is the next test's)
     * would open its login dialog over later clients.
     */
    static void stop(SmartboardServiceOSGi client, Window frame, TestServer server) throws Exception {
        // The proxies are switched off after deactivate, while the frame still leads to the
        // service manager; the frame is disposed last.
        client.deactivate();
        ServiceManager sm = ((PlanAFrame) frame).getServiceManager();
        ((ServiceVisitServiceProxy) sm.getRouteCalendar()).setForceGetResources(false);
        ((CalendarServiceProxy) sm.getCalendarService()).setOnline(server.url, false);
        // Disposed on the event thread, and the call waits for it.
        SwingUtilities.invokeAndWait(((JFrame) frame)::dispose);
    }

    /** One entry of a tenant's seeded property set (Java XML properties). */
    private static void prop(Path seed, String set, String key, String value) throws Exception {
        // Writes the whole file, so a second call for the same set replaces the first entry. Only
        // & and < are escaped in the value, which is enough for element text.
        Files.writeString(seed.resolve(set + ".prop"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n<entry key=\"" + key + "\">"
                + value.replace("&", "&amp;").replace("<", "&lt;") + "</entry>\n</properties>\n");
    }

    /** A new resource through the data API, with the version fields every resource carries. */
    private static void put(String type, String id, JSONObject fields) throws Exception {
        // Every resource gets version 0, state Created, a fixed timestamp and an empty properties
        // JSON string; the fields object passed in is changed in place.
        fields.put("id", id).put("version", 0).put("state", "Created").put("editor", "System administrator")
                .put("timestamp_m", System.currentTimeMillis()).put("timestamp", "2000-01-01 00:00")
                .put("propertyUpdateOnly", false).put("properties", "{}");
        // A PUT to /resources/<type>/ids/<id>, with the fields wrapped as data under kind
        // dispatch#<type>.
        Client.putAuth(server.url + "/resources/" + type + "/ids/" + id,
                new JSONObject().put("kind", "dispatch#" + type).put("data", fields).toString());
    }
}
