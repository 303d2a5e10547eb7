/*
 * Builds a RouteGroupDialog directly on the frame with invokeLater and waits for it to show. On
 * the event dispatch thread it types a name into the dialog's first text field and presses its
 * create button. The test ends when the server's route group service holds a group of that name.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.dialogs.RouteGroupDialog;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.type;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * A route group created through the client's route group dialog (in the Sympa test client), with
 * the tenant's shipped editor view, gets the name typed in its name field.
 */
class RouteGroupDialogTest {

    @Test
    void aRouteGroupIsCreatedWithItsName() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        SympaClient c = SympaClient.get();
        // invokeLater keeps the test thread free to find the dialog, since a modal dialog would
        // block invokeAndWait until it closed.
        SwingUtilities.invokeLater(() -> new RouteGroupDialog(c.frame.getRootPane(), c.sm, "Rutegruppe"));
        Window dialog = waitFor(() -> window(w -> w instanceof RouteGroupDialog));
        SwingUtilities.invokeAndWait(() -> {
            AttributeTextField name = find(dialog, AttributeTextField.class, f -> true);
            type(name, "Rutegruppe Nord");
            String create = ResourceDialog.getActionMessage(ResourceDialog.Action.Create);
            find(dialog, JButton.class, b -> create.equals(b.getText())).doClick();
        });
        // Found by name, since the dialog makes the group's id.
        waitFor(() -> c.server.routeGroupService.getResources().stream().anyMatch(g -> "Rutegruppe Nord".equals(g.getName())));
    }
}
