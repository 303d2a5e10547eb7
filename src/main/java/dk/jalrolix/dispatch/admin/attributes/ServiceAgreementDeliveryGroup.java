/*
 * Shows the delivery group of a service agreement. It reads the group id from the "deliveryGroup"
 * property, resolves it through the injected provider and translates the group's name key.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ServiceAgreementDeliveryGroup extends AbstractResourceAttribute<ServiceAgreement> {
    public static final String DEFAULT_ID = "deliverygroup";
    private ResourceProvider<DeliveryGroup> deliveryGroupService;

    public ServiceAgreementDeliveryGroup(ResourceProvider<DeliveryGroup> deliveryGroupService) {
        super(DEFAULT_ID);
        this.deliveryGroupService = deliveryGroupService;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        String groupId = sa.getProperty("deliveryGroup");
        // A missing id skips the lookup. Both a missing id and a lookup that yields null end up
        // showing "?".
        DeliveryGroup group = groupId != null ?
            deliveryGroupService.getResource(groupId) : null;

        return group != null ? translate(group.getNameKey()) : "?";
    }
}
