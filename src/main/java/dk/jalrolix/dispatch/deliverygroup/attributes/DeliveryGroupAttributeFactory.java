package dk.jalrolix.dispatch.deliverygroup.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

/**
 * Attribute factory for delivery groups, with the translated name and the owning customer's full
 * name as default attributes.
 */
public class DeliveryGroupAttributeFactory extends ResourceAttributeFactory<DeliveryGroup> {

	/**
	 * Constructor of the class
	 * 
	 * @param controller      Resource attribute controller
	 * @param groupService    Resource group service provider
	 * @param propertyService Property service provider
	 * @param customerService Customer service provider
	 * @param translater      Attribute translater
	 */
	public DeliveryGroupAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<ResourceGroup> groupService, PropertyService propertyService,
			ResourceProvider<Customer> customerService, AttributeTranslater translater) {
		// The customer service is not passed to the base factory; only the customer name attribute
		// uses it.
		super(controller, groupService, propertyService, "DeliveryGroup", translater);
		// Both default attributes are registered as view only.
		addDefaultAttribute(new DeliveryGroupName(), ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new DeliveryGroupCustomerName(customerService), ResourceAttributeType.VIEW_ONLY);
	}

}
