/*
 * A planning operation picker that keeps active operations, filters by resource group with the
 * path-to-root check, and shows help text as its tooltip while the "showHelp" filter is on.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.attributes.PlanningOperationName;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceService;

@SuppressWarnings("serial")
public class PlanningOperationComboBox extends ResourceComboBox<PlanningOperation> {

    private ServiceManager serviceManager;

    public PlanningOperationComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, (ResourceAttribute) new PlanningOperationName(), (ResourceService) sm.getPlanningOperationService(), addHandler);
        this.serviceManager = sm;
        // Switches the group check to the path-to-root variant and rebuilds the shown list.
        includePathToRoot(true);

        // A non-null tooltip registers the box with Swing's tooltip manager, so getToolTipText is
        // asked each time.
        setToolTipText("");
    }

    @Override
    protected boolean acceptResource(PlanningOperation c) {
        return c.isActive() && super.acceptResource(c);
    }

    @Override
    public String getToolTipText() {
        // Checked on every tooltip request; returning null shows no tooltip.
        if (serviceManager.isFilterEnabled("showHelp")) {
            return HelpConstants.getHelpText("ASSISTANT", "PLANNINGOPERATION");
        } else {
            return null;
        }
    }
}
