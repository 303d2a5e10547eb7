/*
 * Drives the running client's trip dialog to create a trip and then change its days, checking both
 * the client's service and the server's data API. The shared client from SympaClient.get() is
 * started once before the tests. edit() opens the dialog, fills a text field found by its current
 * text and presses the create or update button. The test then polls until the change shows.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialogFactory;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceAgreementJSONUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.time.LocalDate;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * A trip created and edited through the Sympa trip dialog of the client, saved to the server.
 */
class SympaTripDialogTest {

    private static SympaClient c;

    @BeforeAll
    static void startClient() throws Exception {
        // Skipped rather than failed without a display, since the client opens real windows.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        c = SympaClient.get();
    }

    /** Opens the trip dialog as the client opens it, fills the field shown with the given text and takes its action. */
    private static void edit(ServiceAgreement trip, String field, String text) throws Exception {
        // invokeLater lets this thread go on to poll for the dialog while the event thread builds
        // and shows it.
        SwingUtilities.invokeLater(() -> ResourceDialogFactory.getServiceAgreementDialog(c.frame.getRootPane(), c.sm, c.project, trip));
        Window dialog = waitFor(() -> window(w -> w instanceof SympaServiceAgreementDialog));
        SwingUtilities.invokeAndWait(() -> {
            // The field is found by the text it shows, so callers name it by its current value:
            // "-" for the empty field of a new trip, "7" for its days once created.
            JTextField f = find(dialog, JTextField.class, t -> field.equals(t.getText()));
            f.setText(text);
            // A null trip means a new one, so the button labelled for Create is pressed, otherwise
            // the one for Update.
            String action = ResourceDialog.getActionMessage(trip == null ? ResourceDialog.Action.Create : ResourceDialog.Action.Update);
            find(dialog, JButton.class, b -> action.equals(b.getText())).doClick();
        });
        // Waiting for the dialog to close keeps the next edit from finding this same dialog by its
        // class.
        waitFor(() -> !dialog.isShowing());
    }

    private static Map<String, String> onServer(String id) throws Exception {
        return new ServiceAgreementJSONUtil(null, null).getPropertiesFromJSON(c.server.get("/resources/serviceagreement/ids/" + id));
    }

    @Test
    void aTripIsCreatedAndEditedThroughItsDialog() throws Exception {
        edit(null, "-", "Tur 2 Havnekran");
        // Polled, since the new trip reaches the client's service only after the save; it is found
        // by the description typed into the field.
        ServiceAgreement created = waitFor(() -> c.sm.getServiceAgreementService().getResources().stream()
                .filter(sa -> "Tur 2 Havnekran".equals(sa.getDescription())).findFirst().orElse(null));
        assertEquals("2", TripUtil.getTrip(created));
        // Its start left untouched: the dialog saves an empty start as today
        assertEquals(LocalDate.now(), created.getStartDate());
        // Read from the server's stored properties rather than the client's copy; the new trip has
        // 7 days, though none were typed.
        assertEquals("7", onServer(created.getId()).get("days"));

        edit(created, "7", "4");
        // Polls the server until days reads 4; the checked exception of onServer is wrapped so the
        // lambda throws none.
        assertEquals("4", waitFor(() -> {
            try {
                String days = onServer(created.getId()).get("days");
                return "4".equals(days) ? days : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
