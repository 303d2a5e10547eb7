/*
 * Builds the attribute set for planning operations under the type key "PlanningOperation". It
 * registers the name with the generic theme, followed by six attributes: completion planning,
 * duration, method, profiles, compact visits and the initial check. Like the profile factory, it
 * answers true to the group-editing hook.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class PlanningOperationAttributeFactory extends ResourceAttributeFactory<PlanningOperation> {
    public PlanningOperationAttributeFactory(
            ResourceAttributeFactoryController controller,
            ResourceProvider<ResourceGroup> groupService,
            PropertyService propertyService,
            ResourceProvider<PlanningProfile> planningProfileService,
            AttributeTranslater translater
    ) {
        super(controller, groupService, propertyService, "PlanningOperation", translater);
        addDefaultAttribute(new PlanningOperationName(), genericTheme);
        addDefaultAttribute(new PlanningOperationPlanCompleted());
        addDefaultAttribute(new PlanningOperationDuration());
        addDefaultAttribute(new PlanningOperationMethod());
        // The profile provider is needed only here, to turn the operation's profile references
        // into names.
        addDefaultAttribute(new PlanningOperationProfiles(planningProfileService));
        addDefaultAttribute(new PlanningOperationCompactVisits());
        addDefaultAttribute(new PlanningOperationSkipInitialCheck());
    }

    @Override
    protected boolean editResourceGroups() {
        return true;
    }
}
