/*
 * Shows rota violations in a toolbar that has no date selector. A background thread waits until
 * the service manager is online and then applies the model's rota filter once. That filter covers
 * all dates from EPOCH to MAX and the RotaVisit and ServiceAgreement origin types. The popup menu
 * adds approve and reactivate actions for a violation.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.validation.Violation;

import java.util.List;

import javax.swing.JMenu;

public class ViolationsForRotaTableToolbar extends ResourceTableToolbar<Violation> {
    
    private ViolationTableModel myModel;

    public ViolationsForRotaTableToolbar(ResourceTable<Violation> table,
            ViolationTableModel violationTableModel, ServiceManager serviceManager) {
        super(table, violationTableModel, serviceManager);
        myModel = violationTableModel;
        // There is no date selector here, because the rota filter always uses the fixed EPOCH to
        // MAX range.
        setComponentList(List.of(filterLabel, filterText, reportCombo,
                reportButton, exportButton));
        // We need a shortlived thread who will make the fetch after the service
        // manager is online.
        // Yes - this is a hack.
        new Thread() {
            @Override
            public void run() {
                // The loop polls once a second. An interrupt is printed and the loop continues, so
                // the thread ends only after the manager is online and the filter has been
                // applied.
                while (!ViolationsForRotaTableToolbar.this.serviceManager.isOnline()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                myModel.applyRotaFilter();
            }
        }.start();
    }
    
    @Override
    protected JMenu getPopupMenu(Violation v) {
        JMenu popupMenu = super.getPopupMenu(v);
        // The action keys are used as they stand, and they sit below the base menu's entries.
        ActionUtil.popupAdd(popupMenu, "violatonAccepted", v,
                GuiConstants.approve());
        ActionUtil.popupAdd(popupMenu, "violatonRaised", v,
                GuiConstants.reactivate());
        return popupMenu;
    }

}
