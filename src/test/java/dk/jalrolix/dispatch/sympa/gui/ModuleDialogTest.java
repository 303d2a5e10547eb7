package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.dialogs.ModuleDialog;
import dk.jalrolix.dispatch.module.Module;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The client's module dialog (in the Sympa test client), with the tenant's shipped editor view,
 * shows the module's name in its name field.
 */
class ModuleDialogTest {

    @Test
    void theModuleDialogShowsTheModulesName() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        SympaClient c = SympaClient.get();
        Module module = waitFor(() -> c.sm.getModuleService().getResources().stream().findFirst().orElse(null));
        SwingUtilities.invokeLater(() -> new ModuleDialog(c.frame.getRootPane(), c.sm, module));
        Window dialog = waitFor(() -> window(w -> w instanceof ModuleDialog));
        // Shown as its name attribute gives it, through the translator (#name# without a text)
        waitFor(() -> find(dialog, AttributeTextField.class, f -> true).getText().contains(module.getName()));
        SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
    }
}
