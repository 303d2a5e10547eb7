/*
 * Toolbar for SLAs with filtering turned off and delete enabled, opening the SLA dialog both for
 * new entries and for clicked rows.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.SLADialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.sla.SLA;

import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class SLATableToolbar extends ActiveResourceTableToolbar<SLA> {

    public SLATableToolbar(ResourceTable<SLA> table, SLATableModel model, ServiceManager serviceManager) {
        super(table, model, serviceManager);
        enableFiltering(false);
        deletebutton.setEnabled(true);
    }

    @Override
    protected void resourceCreated() {
        new SLADialog(table, serviceManager);
    }

    @Override
    protected void resourceClicked(SLA r, MouseEvent e) {
        new SLADialog(table, serviceManager, r);
    }

    @Override
    public ActionListener getActionInactivateListener(JComponent owner) {
        // Unlike the route toolbar, this passes no name accessor; the listener simply inactivates
        // the selected SLA.
        return e -> inactivateSelectedResource();
    }

}
