/*
 * Registers the attributes for planning operations by passing the "PlanningOperation" type name
 * and the shared services to the base factory. The constructor then adds a name attribute and five
 * default attributes, in order. The planning-profile provider is used only by the profiles
 * attribute. editResourceGroups returns true, the same as the employee and planning-profile
 * factories.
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

public class PlanningOperationAttributeFactory extends ResourceAttributeFactory<PlanningOperation>{



    public PlanningOperationAttributeFactory(ResourceAttributeFactoryController instance,ResourceProvider<ResourceGroup> resourceGroupService,
                                             PropertyService propertyService, ResourceProvider<PlanningProfile> planningProfileService,
                                             AttributeTranslater attributeTranslater) {
        super(instance,resourceGroupService,propertyService, "PlanningOperation",attributeTranslater);
        addNameAttribute(new PlanningOperationName(),genericTheme,".+");//Any non-empty name
        addDefaultAttribute(new PlanningOperationPlanCompleted());
        addDefaultAttribute(new PlanningOperationDuration());
        // This is the constructor's only use of planningProfileService, so the profiles attribute
        // is the one that looks up planning profiles through it.
        addDefaultAttribute(new PlanningOperationProfiles(planningProfileService));
        addDefaultAttribute(new PlanningOperationCompactVisits());
        addDefaultAttribute(new PlanningOperationSkipInitialCheck());
    }

    
    @Override
    protected boolean editResourceGroups() {
    	return true;
    }


}
