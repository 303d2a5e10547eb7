package dk.jalrolix.dispatch.deliverygroup;

import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceService;

/**
 * An interface for a resource provider of delivery groups, which can also be
 * looked up by source.
 */
public interface DeliveryGroupService
		extends ResourceService<DeliveryGroup>, ResourceBySourceService<DeliveryGroup> {

}
