/*
 * Builds the attribute set for planning suggestion resources. The constructor registers the
 * factory under the resource type PlanningSuggestion and then adds thirteen default attributes.
 * The profile name column goes in the generic theme, the cost and calculation stats columns go in
 * the support theme, and the rest have no theme. Most columns are plain property attributes that
 * expose a suggestion property by its key, while profile name, state, cost and violations use
 * dedicated attribute classes.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class PlanningSuggestionAttributeFactory extends ResourceAttributeFactory<PlanningSuggestion> {
    public PlanningSuggestionAttributeFactory(ResourceAttributeFactoryController controller,
                                              ResourceProvider<ResourceGroup> groupService,
                                              PropertyService propertyService,
                                              ResourceProvider<PlanningProfile> planningProfileService,
                                              AttributeTranslater translater) {
        super(controller, groupService, propertyService, "PlanningSuggestion", translater);
        // The profile provider given to the constructor is passed only to the profile name column.
        addDefaultAttribute(new PlanningSuggestionProfileName(planningProfileService), genericTheme);
        addDefaultAttribute(new PlanningSuggestionState());
        addDefaultAttribute(new PropertyAttribute("customerInformNeeded", false));
        addDefaultAttribute(new PlanningSuggestionCost(), supportTheme);
        addDefaultAttribute(new PropertyAttribute("serviceAgreementNotFulfilled", false));
        addDefaultAttribute(new PropertyAttribute("routeWaitingTime", false));
        addDefaultAttribute(new PropertyAttribute("calculationStats", false), supportTheme);
        addDefaultAttribute(new PropertyAttribute("transportExtraTime", false));
        addDefaultAttribute(new PropertyAttribute("transportTime", false));
        addDefaultAttribute(new PropertyAttribute("customerProfileEmployees", false));
        addDefaultAttribute(new PropertyAttribute("stashedVisits", false));
        addDefaultAttribute(new PropertyAttribute("customerDistribution", false));
        addDefaultAttribute(new PlanningSuggestionViolationsAttribute());
    }
}
