/*
 * Registers attributes for planning profiles: a name that must match ".+", then cost, reward,
 * limit and weight settings. Each setting is a plain PropertyAttribute keyed by its property name,
 * with false as the second argument. stashWeight is the only setting given a validation regex; the
 * rest accept any value. editResourceGroups returns true.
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

    public PlanningProfileAttributeFactory(ResourceAttributeFactoryController instance, ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, AttributeTranslater attributeTranslater) {
        super(instance, groupService, propertyService, "PlanningProfile", attributeTranslater);
        addNameAttribute(new PlanningProfileName(),genericTheme,".+");//Any non-empty name
        // Each entry from here through stashCost differs only in its property key; adding a
        // setting means adding one more line of this form.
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
        // The regex needs every line to end in "=digits", and "." never crosses a newline, so each
        // key stays on one line. "a=1\nb=2" and "a=1\n" match, but "a=x" fails. A key may itself
        // contain "=", since ".*" is greedy.
        addDefaultAttribute(new PropertyAttribute("stashWeight", false,"^(.*\\=\\d+\\n)*(.*\\=\\d+)?$"));//Format "province1=100\nprovince2=120"
    }

    
    @Override
    protected boolean editResourceGroups() {
    	return true;
    }
}
