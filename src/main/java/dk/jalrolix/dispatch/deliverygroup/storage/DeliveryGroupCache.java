/*
 * Caches delivery groups in front of a resource store and adds only the choice of which source
 * types may be cached by source. Customer and ExternalResource are both listed with the flag
 * false, and ResourceStorageCache defines what that flag means.
 */
package dk.jalrolix.dispatch.deliverygroup.storage;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;

import java.util.Map;

public class DeliveryGroupCache extends ResourceStorageCache<DeliveryGroup> {

	public DeliveryGroupCache(ResourcesStorageInterface<DeliveryGroup> database, PropertyUtils propertyUtils) {
		super(database, propertyUtils);
	}

	@Override
	protected Map<Class<? extends AbstractResource>, Boolean> getCacheBySources() {
		return Map.of(Customer.class, false, ExternalResource.class, false);
	}
}
