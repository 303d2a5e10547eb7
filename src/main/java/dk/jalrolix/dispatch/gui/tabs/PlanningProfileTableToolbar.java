/*
 * Toolbar for planning profiles with filtering off and the copy and delete buttons enabled.
 * Creating and clicking a row open a PlanningProfileDialog, while copying stores a new profile at
 * once through the planning profile service instead of opening a dialog.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.PlanningProfileDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.UUID;

import javax.swing.JComponent;

public class PlanningProfileTableToolbar extends ActiveResourceTableToolbar<PlanningProfile> {
    public PlanningProfileTableToolbar(ResourceTable<PlanningProfile> table, PlanningProfileTableModel model, ServiceManager serviceManager) {

        super(table, model, serviceManager);

        enableFiltering(false);
        addToComponentList(copybutton, createbutton);

        copybutton.setEnabled(true);
        deletebutton.setEnabled(true);
    }

    @Override
    protected void resourceCreated() {
        new PlanningProfileDialog(table, serviceManager);
    }

    /**
     * The copy gets a fresh random UUID as its id, the source's properties and the source name
     * with a suffix, so "Depot" becomes "Depot (copy)". It is saved with a version modifier built
     * from its own version.
     */
    @Override
    protected void resourceCopied(PlanningProfile d) {
        PlanningProfile copy = PlanningProfileUtil.createPlanningProfile(
                UUID.randomUUID().toString(),
                d.getName() + " (copy)",
                d.getProperties());
        VersionModifier vm = serviceManager.getVersionModifier(copy.getVersion());
        serviceManager.getPlanningProfileService().setResource(copy, vm);
    }

    @Override
    protected void resourceClicked(PlanningProfile r, MouseEvent e) {
        new PlanningProfileDialog(table, serviceManager, r);
    }

    @Override
    public ActionListener getActionInactivateListener(JComponent owner) {
        return e -> inactivateSelectedResource();
    }
}
