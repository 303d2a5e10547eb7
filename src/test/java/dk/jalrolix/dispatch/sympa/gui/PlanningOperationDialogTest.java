/*
 * Creates a planning operation through a PlanningOperationDialog built directly on the frame,
 * setting its name, method and duration before pressing create. It then polls the server's
 * planning operation service for the stored operation and checks its method and its duration.
 * Finally it waits until the assistant's operation combo on the main frame lists the new
 * operation. The dialog is opened with invokeLater and found with waitFor, so a modal dialog
 * cannot block the test thread.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.combobox.PlanningOperationComboBox;
import dk.jalrolix.dispatch.gui.dialogs.PlanningOperationDialog;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningOperationUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.type;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * A planning operation made in the client's planning operation dialog (in the Sympa test client),
 * with the tenant's shipped editor view, is stored with the method and the planning duration typed in
 * it, and the planning assistant offers it.
 */
class PlanningOperationDialogTest {

    @Test
    void anOperationIsStoredWithItsMethodAndOffered() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        SympaClient c = SympaClient.get();
        SwingUtilities.invokeLater(() -> new PlanningOperationDialog(c.frame.getRootPane(), c.sm));
        Window dialog = waitFor(() -> window(w -> w instanceof PlanningOperationDialog));
        AttributeCombobox method = find(dialog, AttributeCombobox.class, b -> true);
        assertNotNull(method, "the dialog's method field");
        SwingUtilities.invokeAndWait(() -> {
            AttributeTextField name = find(dialog, AttributeTextField.class, f -> true);
            type(name, "Transport Nord");
            // Selected by the enum constant's name, which is the same string the stored method
            // property is compared with below.
            method.setSelectedItem(PlanningOperationMethod.planTransport.name());
            // The view's planDuration: the seconds the planner plans per day route
            AttributeTextField duration = find(dialog, AttributeTextField.class, f -> f.getClass() == AttributeTextField.class && f != name);
            assertTrue(duration != null && duration.isEditable(), "the dialog's duration field");
            // Typed as 5, the value that PlanningOperation.getDuration must give back from the
            // stored operation.
            type(duration, "5");
            String create = ResourceDialog.getActionMessage(ResourceDialog.Action.Create);
            find(dialog, JButton.class, b -> create.equals(b.getText())).doClick();
        });
        PlanningOperation stored = waitFor(() -> PlanningOperationUtil.getPlanningOperationService(c.server.propertyService)
                .getResources().stream().filter(o -> "Transport Nord".equals(o.getName())).findFirst().orElse(null));
        assertEquals("planTransport", stored.getProperty("method"));
        // getDuration reads the stored properties, so this checks that the typed text reached the
        // server as the duration.
        assertEquals(5, PlanningOperation.getDuration(stored));
        // The assistant's operation choice (under the planning board) lists it
        PlanningOperationComboBox assistant = find(c.frame, PlanningOperationComboBox.class, b -> true);
        // Polled, because the combo lists the new operation only after it has reached the client.
        waitFor(() -> assistant.getResources(true).stream().anyMatch(o -> o.getId().equals(stored.getId())));
    }
}
