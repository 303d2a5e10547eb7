/*
 * Opens a module from the modules table by double-clicking its row, renames it in the module
 * dialog and presses the update button. It then polls the server's module service until that
 * module carries the new name, and checks that its active property is still false. The table is
 * found through the ModuleTableToolbar's parent. Every Swing change runs inside invokeAndWait on
 * the event dispatch thread.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.dialogs.ModuleDialog;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.tabs.ModuleTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.module.Module;
import dk.jalrolix.dispatch.module.ModuleUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.gui.Components.doubleClick;
import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.type;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * A module double-clicked in the client's modules tab (in the Sympa test client) opens in the
 * module dialog, with the tenant's shipped editor view, showing its name; a changed name is stored
 * on the server, the module's settings kept.
 */
class ModuleDialogTest {

    @Test
    void aModuleClickedInTheModulesTabIsRenamedInItsDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        SympaClient c = SympaClient.get();
        // The id of a module expected among the tenant's modules; its row index is taken from the
        // model.
        String id = "dk.jalrolix.dispatch.dayrouteactivity";
        ModuleTableToolbar toolbar = waitFor(() -> find(c.frame, ModuleTableToolbar.class, t -> true));
        ResourceTable<?> table = find(toolbar.getParent(), ResourceTable.class, t -> true);
        ResourceTableModel<?> model = (ResourceTableModel<?>) table.getModel();
        // Waits for the row and also for the table to show as many rows as its model, so a view
        // still catching up with the model is not clicked.
        waitFor(() -> model.getRow(id) != -1 && table.getRowCount() == model.getRowCount());
        doubleClick(table, model.getRow(id));

        Window dialog = waitFor(() -> window(w -> w instanceof ModuleDialog));
        // Shown as its name attribute gives it, through the translator (#name# without a text)
        AttributeTextField name = waitFor(() -> find(dialog, AttributeTextField.class, f -> f.getText().contains("dayrouteactivity")));
        SwingUtilities.invokeAndWait(() -> {
            type(name, "Dagsruteaktivitet");
            // The button text comes from ResourceDialog's action message, so the lookup follows
            // the client's language.
            String update = ResourceDialog.getActionMessage(ResourceDialog.Action.Update);
            find(dialog, JButton.class, b -> update.equals(b.getText())).doClick();
        });
        // Matched on both the id and the new name, so the wait ends only when the rename itself is
        // stored.
        Module stored = waitFor(() -> ModuleUtil.getModuleService(c.server.propertyService).getResources().stream()
                .filter(m -> m.getId().equals(id) && "Dagsruteaktivitet".equals(m.getName())).findFirst().orElse(null));
        // Still the string false after the update, showing that saving the name left this setting
        // as it was.
        assertEquals("false", stored.getProperty("active"));
    }
}
