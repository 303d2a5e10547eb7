/*
 * Copies the shipped t1 settings files into a seed directory named after the tenant, starts a test
 * server on it, then starts the client, logs in as admin and picks the role through
 * ClientStartTest's helpers. It puts an employee with the default work schedule through the main
 * frame's service manager, points the duty roster tab at that employee and the Monday-to-Sunday
 * week, checks Tuesday's row and double-clicks it. The dialog's agreed worktime is changed, and
 * the test polls both the server's data API and the week tab's model until each shows the new
 * value. The static server field lets the after-all method restore it, and that method also
 * deletes the seed directory.
 */
package dk.jalrolix.dispatch.smartboard;

import static dk.jalrolix.dispatch.gui.Components.doubleClick;
import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.type;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.webservice.client.Client;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.PlanAFrame;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.attributes.AttributeHoursMultiple;
import dk.jalrolix.dispatch.gui.attributes.AttributeTimeOfDay;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.dialogs.DutyRosterDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.login.UserLoginDialog;
import dk.jalrolix.dispatch.gui.tabs.DutyRosterTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.DutyRosterWeekTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;

/**
 * The client started against a tenant with the shipped settings (t1/properties): its duty roster tab
 * lists a week of an employee with a work schedule, day by day with date and worktimes; a double
 * click opens the day's dialog, whose agreed worktime is saved on the server and shown in the open
 * week tab.
 */
class DutyRosterTabTest {

    /**
     * Serves as the seed directory name, the systemId setting and the name that deleteSeed
     * removes, so all three refer to the same tenant.
     */
    private static final String TENANT = "dutyrostertab";

    @TempDir
    static Path home;

    private static TestServer server;

    /**
     * Runs even when the test was skipped for lack of a display; the server is then still null,
     * hence the check.
     */
    @AfterAll
    static void restore() throws Exception {
        if (server != null) server.restore();
        System.clearProperty(AuthenticationTokenUtil.getHeaderName());
        TestServer.deleteSeed(TENANT);
    }

    @Test
    void dutyRosterTabListsTheWeekAndItsDialogSavesTheAgreedWorktime() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        // createDirectories accepts an existing directory, but Files.copy without options throws
        // if a target file is already there, so the seed must not already hold these files;
        // restore removes it afterwards.
        Path seed = Files.createDirectories(Path.of(TENANT, "properties"));
        // The try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> shipped = Files.list(Path.of("t1", "properties"))) {
            for (Path p : shipped.toList()) {
                Files.copy(p, seed.resolve(p.getFileName()));
            }
        }
        server = new TestServer(home, TENANT).start();
        server.login();
        // The client reads host and systemId at its start to find the server and the tenant, so
        // both must be set before startClient.
        server.set("host", server.url);
        server.set("systemId", TENANT);
        SmartboardServiceOSGi client = ClientStartTest.startClient();
        ClientStartTest.type(waitFor(() -> window(w -> w instanceof UserLoginDialog)), "admin", "admin");
        Window frame = ClientStartTest.pickRole();
        // Data below is put through the frame's own service manager, and only once it reports
        // online.
        ServiceManager sm = ((PlanAFrame) frame).getServiceManager();
        waitFor(sm::isOnline); // its services go online once the main window is up

        // An employee working 7:00-15:00 every day, saved as the employee dialog saves it
        String schedule = HoursJSONConverter.weekHoursToJSON(HoursSchedule.getDefaultWorkSchedule()).toString();
        sm.getEmployeeService().setResource(EmployeeFactory.createEmployee("e1", "Anna Jensen", List.of(),
                Map.of("workSchedule", schedule)), sm.getVersionModifier());

        // The tab's employee and this week
        DutyRosterTabToolbar toolbar = waitFor(() -> find(frame, DutyRosterTabToolbar.class, t -> t.getClass() == DutyRosterTabToolbar.class));
        // The toolbar was matched by its exact class so that no subclass is taken; its parent
        // holds the table that belongs to this tab.
        ResourceTable<?> table = find(toolbar.getParent(), ResourceTable.class, t -> true);
        ResourceTableModel<?> model = (ResourceTableModel<?>) table.getModel();
        EmployeeComboBox employees = find(toolbar, EmployeeComboBox.class, c -> true);
        // Waits until the combo box holds the employee put above, so the selection below can find
        // it.
        waitFor(() -> employees.getResourceById("e1"));
        // with(MONDAY) stays inside the ISO week, so on a Sunday it gives the Monday six days
        // earlier, not the next one.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        // Index 0 is the from date and index 1 the to date; Monday to Monday plus 6 spans seven
        // days, matching the seven rows awaited below.
        SwingUtilities.invokeAndWait(() -> {
            List<AttributeDate> dates = find(toolbar, AttributeDate.class);
            dates.get(0).setDate(monday);
            dates.get(1).setDate(monday.plusDays(6));
            employees.setSelectedResource("e1");
        });
        waitFor(() -> model.getRowCount() == 7 && table.getRowCount() == 7); // the view takes the rows in a little later

        // The week tab open on this week: Tuesday's cell of the employee holds the log as it is now
        DutyRosterWeekTabToolbar week = find(frame, DutyRosterWeekTabToolbar.class, t -> true);
        // The week tab's table is found through its toolbar's parent, as for the day tab.
        ResourceTableModel<?> weekModel = (ResourceTableModel<?>) find(week.getParent(), ResourceTable.class, t -> true).getModel();
        SwingUtilities.invokeAndWait(() -> find(week, AttributeDate.class).get(0).setDate(monday));
        // Recomputed on each call: a row of -1 means the employee is not listed yet, and anything
        // other than an ActivityLog in the cell gives null, which waitFor treats as not yet.
        Supplier<ActivityLog> weekTuesday = () -> {
            int r = weekModel.getRow("e1");
            return r != -1 && weekModel.getValueAt(r, 2) instanceof ActivityLog al ? al : null;
        };
        // The property starts absent, so its later value can only come from the dialog's save.
        assertNull(waitFor(weekTuesday).getProperty("agreedWorktime"));

        // Tuesday's row: its date and agreed worktime, then a double click on it
        ActivityLog tuesday = (ActivityLog) model.getResources().stream()
                .filter(r -> ((ActivityLog) r).getDate().equals(monday.plusDays(1))).findFirst().get();
        int row = model.getRow(tuesday.getId());
        SwingUtilities.invokeAndWait(() -> {
            // column looks up the index by attribute id, so these checks do not depend on the
            // column order.
            assertEquals(tuesday.getDate().toString(), String.valueOf(model.getValueAt(row, column(model, "date"))));
            assertEquals("7:00-15:00", String.valueOf(model.getValueAt(row, column(model, "agreedWorktime"))));
        });
        doubleClick(table, row);

        // The dialog's scheduled, agreed and reported worktime; the agreed one changed and saved
        Window dialog = waitFor(() -> window(w -> w instanceof DutyRosterDialog));
        // Polls until the dialog has all three hours fields and the first, the scheduled worktime,
        // holds its loaded value; the table's 7:00-15:00 appears here as "420:480", start minute
        // 420 and length 480 minutes.
        List<AttributeHoursMultiple> hours = waitFor(() -> {
            List<AttributeHoursMultiple> h = find(dialog, AttributeHoursMultiple.class);
            return h.size() == 3 && "420:480".equals(h.get(0).getValue()) ? h : null;
        });
        SwingUtilities.invokeAndWait(() -> {
            // The second hours field is the agreed worktime; its two time-of-day fields are start
            // and end.
            List<AttributeTimeOfDay> agreed = find(hours.get(1), AttributeTimeOfDay.class);
            type(agreed.get(0), "8:00");
            type(agreed.get(1), "15:00");
            // The button is matched by GuiConstants' update text, the label the client shows in
            // its current language.
            find(dialog, JButton.class, b -> GuiConstants.update().equals(b.getText())).doClick();
        });
        // Any exception, such as the log not being readable yet, counts as not yet saved; the
        // properties arrive as a JSON string inside data, hence the second parse. 8:00 to 15:00
        // gives "480:420": start at 480 minutes, lasting 420 minutes.
        waitFor(() -> {
            try {
                JSONObject log = new JSONObject(Client.getAuth(server.url + "/resources/activitylog/ids/" + tuesday.getId()));
                return "480:420".equals(new JSONObject(log.getJSONObject("data").getString("properties")).optString("agreedWorktime"));
            } catch (Exception e) {
                return false;
            }
        });
        // and the open week tab shows the new agreed worktime
        waitFor(() -> weekTuesday.get() instanceof ActivityLog al && "480:420".equals(al.getProperty("agreedWorktime")));
        ViolationsTabTest.stop(client, frame, server);
    }

    /**
     * Returns the index of the first column with this attribute id; a missing column throws an
     * AssertionError naming the id instead of returning -1.
     */
    private static int column(ResourceTableModel<?> model, String attributeId) {
        for (int c = 0; c < model.getColumnCount(); c++) {
            if (attributeId.equals(model.getColumnAttributeID(c))) {
                return c;
            }
        }
        throw new AssertionError("no column " + attributeId);
    }
}
