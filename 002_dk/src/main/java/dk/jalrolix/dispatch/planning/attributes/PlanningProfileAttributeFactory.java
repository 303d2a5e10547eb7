/*
 * Builds the attribute set shown for planning profiles. The base factory is set up under the type
 * key "PlanningProfile", and the constructor then registers a name attribute with the generic
 * theme and one property attribute per named profile setting. Apart from the constructor, the
 * class only overrides the group-editing hook, so all other behaviour comes from
 * ResourceAttributeFactory.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class PlanningProfileAttributeFactory extends ResourceAttributeFactory<PlanningProfile> {
    public PlanningProfileAttributeFactory(
            ResourceAttributeFactoryController controller,
            ResourceProvider<ResourceGroup> groupService,
            PropertyService propertyService,
            AttributeTranslater translater
    ) {
        super(controller, groupService, propertyService, "PlanningProfile", translater);
        // The name attribute is the only one given a theme; every property attribute below uses
        // the PropertyAttribute form with the flag false.
        addDefaultAttribute(new PlanningProfileName(), genericTheme);
        addDefaultAttribute(new PropertyAttribute("costIdle", false));
        addDefaultAttribute(new PropertyAttribute("costPause", false));
        addDefaultAttribute(new PropertyAttribute("costTransport", false));
        addDefaultAttribute(new PropertyAttribute("costTransportKm", false));
        addDefaultAttribute(new PropertyAttribute("expectedCostInform", false));
        addDefaultAttribute(new PropertyAttribute("expectedCostMinutesOff", false));
        addDefaultAttribute(new PropertyAttribute("expectedCostNoInformLimit", false));
        addDefaultAttribute(new PropertyAttribute("pauseMinimumMinutes", false));
        addDefaultAttribute(new PropertyAttribute("serviceCostMinutesOff", false));
        addDefaultAttribute(new PropertyAttribute("serviceCostMinutesOffFixed", false));
        addDefaultAttribute(new PropertyAttribute("serviceCostMinutesIllegal", false));
        addDefaultAttribute(new PropertyAttribute("vehicleCostMinutesIllegal", false));
        addDefaultAttribute(new PropertyAttribute("serviceCostMinutesOffLimit", false));
        addDefaultAttribute(new PropertyAttribute("differentOrderCost", false));
        addDefaultAttribute(new PropertyAttribute("differentVehicleCost", false));
        addDefaultAttribute(new PropertyAttribute("newEmployeeCost", false));
        addDefaultAttribute(new PropertyAttribute("lockedCostMinutesOff", false));
        addDefaultAttribute(new PropertyAttribute("lockedCostMinutesOffLimit", false));
        addDefaultAttribute(new PropertyAttribute("timeRelationCostMinutesOff", false));
        addDefaultAttribute(new PropertyAttribute("poolCustomerVisitsReward", false));
        addDefaultAttribute(new PropertyAttribute("poolSameLocationVisitsReward", false));
        addDefaultAttribute(new PropertyAttribute("customerOnSeveralVehiclesCost", false));
        addDefaultAttribute(new PropertyAttribute("stashCost", false));
        // stashWeight is the only attribute given a pattern. It matches zero or more lines of the
        // form text=digits, each ended by a newline, optionally followed by one final such line
        // without a newline. So "a=3\nb=10" and the empty text both match, while "a=x" does not.
        addDefaultAttribute(new PropertyAttribute("stashWeight", false,
                "^(.*\\=\\d+\\n)*(.*\\=\\d+)?$"));
    }

    /**
     * Answers true unconditionally for planning profiles, overriding the inherited hook.
     */
    @Override
    protected boolean editResourceGroups() {
        return true;
    }
}
