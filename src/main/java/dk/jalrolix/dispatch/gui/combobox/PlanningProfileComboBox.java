/*
 * A planning profile picker that lists active profiles with a created or modified version, with no
 * resource group filtering and no refresh handler.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.attributes.PlanningProfileName;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceService;

public class PlanningProfileComboBox extends ResourceComboBox<PlanningProfile> {

	public PlanningProfileComboBox(ServiceManager sm) {
		super(sm, (ResourceAttribute) new PlanningProfileName(), (ResourceService) sm.getPlanningProfileService(), false);
        // Turning group filtering off refetches, so profiles from every group are listed.
        setFilterByResourceGroup(false);
	}

	@Override
	protected boolean acceptResource(PlanningProfile r) {
		return r.isActive() && super.acceptResource(r);
	}
}
