/*
 * Supplies the delivery-group resource service on top of the generic resource service. It declares
 * Customer as the only source type and builds updated DeliveryGroup instances from new properties
 * and a version while keeping the model's id. Activation passes storage and the property service
 * to the base class first, and only then registers the rule that removes groups of deleted
 * customers.
 */
package dk.jalrolix.dispatch.deliverygroup.impl;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.deliverygroup.rules.CleanupDeletedCustomerEventRule;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DeliveryGroupServiceImpl extends AbstractResourceService<DeliveryGroup> implements DeliveryGroupService {

	@Override
	public void activate(ResourcesStorageInterface<DeliveryGroup> storage, PropertyService propertyService) {
		// The base class receives storage and properties first. The rule added next is given this
		// service, which it calls to look up and delete groups.
		super.activate(storage, propertyService);
		//add resource event rules after being activated
		addResourceEventRule(new CleanupDeletedCustomerEventRule(this));
	}
	
	@Override
	public List<Class<? extends AbstractResource>> getSourceTypes() {
		// Customer is the only source type declared, which matches the single Customer stream
		// wired up in the OSGi subclass.
		return Arrays.asList(Customer.class);
	}

	@Override
	public DeliveryGroup getResourceUpdateInstance(DeliveryGroup model, Map<String, String> properties, Version version) {
		// Only the id is taken from the existing model; properties and version come entirely from
		// the update, so old properties are not merged in.
		return new DeliveryGroup(model.getId(), properties, version);
	}
	
}
