/*
 * Takes the shipped profile with id standard from the client's planning profile service, opens it
 * in a PlanningProfileDialog, replaces its name and presses update. It then polls the server's
 * planning profile service for a profile with the new name. It checks that the new profile's
 * properties equal those of the profile the client held, and that there are eleven of them.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.dialogs.PlanningProfileDialog;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileUtil;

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
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The tenant's shipped planning profile, renamed in the client's planning profile dialog (in the
 * Sympa test client), is stored with the new name and its shipped values.
 */
class PlanningProfileDialogTest {

    @Test
    void theShippedProfileIsRenamedWithItsValues() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        SympaClient c = SympaClient.get();
        // Polled until the client has loaded the profile, since the dialog is built on the
        // resource itself.
        PlanningProfile standard = waitFor(() -> c.sm.getPlanningProfileService().getResource("standard"));
        SwingUtilities.invokeLater(() -> new PlanningProfileDialog(c.frame.getRootPane(), c.sm, standard));
        Window dialog = waitFor(() -> window(w -> w instanceof PlanningProfileDialog));
        SwingUtilities.invokeAndWait(() -> {
            // The name field is found by showing the profile's current name rather than by
            // position.
            type(find(dialog, AttributeTextField.class, f -> standard.getName().equals(f.getText())), "Standard Nord");
            String update = ResourceDialog.getActionMessage(ResourceDialog.Action.Update);
            find(dialog, JButton.class, b -> update.equals(b.getText())).doClick();
        });
        PlanningProfile stored = waitFor(() -> PlanningProfileUtil.getPlanningProfileService(c.server.propertyService)
                .getResources().stream().filter(p -> "Standard Nord".equals(p.getName())).findFirst().orElse(null));
        // The names differ while the property maps are equal, so the rename changed only the name,
        // which is kept apart from the properties.
        assertEquals(standard.getProperties(), stored.getProperties());
        // The count pins the shipped profile's size, so two empty maps could not pass the equality
        // above.
        assertEquals(11, stored.getProperties().size());
    }
}
