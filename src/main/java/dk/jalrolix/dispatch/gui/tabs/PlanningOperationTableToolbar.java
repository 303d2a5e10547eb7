/*
 * Toolbar for planning operations with filtering off and the copy and delete buttons enabled.
 * Creating and clicking a row each open a PlanningOperationDialog, empty or on the chosen
 * operation.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.PlanningOperationDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperation;

import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class PlanningOperationTableToolbar extends ActiveResourceTableToolbar<PlanningOperation> {
    public PlanningOperationTableToolbar(ResourceTable<PlanningOperation> table, PlanningOperationTableModel model, ServiceManager serviceManager) {

        super(table, model, serviceManager);

        enableFiltering(false);
        addToComponentList(copybutton, createbutton);

        copybutton.setEnabled(true);
        deletebutton.setEnabled(true);
    }

    @Override
    protected void resourceCreated() {
        new PlanningOperationDialog(table, serviceManager);
    }

    @Override
    protected void resourceClicked(PlanningOperation r, MouseEvent e) {
        new PlanningOperationDialog(table, serviceManager, r);
    }

    /**
     * The owner component is ignored; the returned listener inactivates whatever row is selected
     * when it fires.
     */
    @Override
    public ActionListener getActionInactivateListener(JComponent owner) {
        return e -> inactivateSelectedResource();
    }
}
