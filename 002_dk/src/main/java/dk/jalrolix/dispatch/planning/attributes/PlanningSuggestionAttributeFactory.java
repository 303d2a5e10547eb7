/*
 * Builds the attribute set shown for planning suggestions under the type key "PlanningSuggestion":
 * the profile name, the state, the cost, and a row of plain property attributes. The cost and
 * calculationStats attributes use the support theme, the profile name uses the generic theme, and
 * the rest are registered without a theme.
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
    public PlanningSuggestionAttributeFactory(
            ResourceAttributeFactoryController controller,
            ResourceProvider<ResourceGroup> groupService,
            PropertyService propertyService,
            ResourceProvider<PlanningProfile> planningProfileService,
            AttributeTranslater translater
    ) {
        super(controller, groupService, propertyService, "PlanningSuggestion", translater);
        // The planning profile provider is only handed on to this attribute, which looks up the
        // suggestion's profile to show its name.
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
    }
}
