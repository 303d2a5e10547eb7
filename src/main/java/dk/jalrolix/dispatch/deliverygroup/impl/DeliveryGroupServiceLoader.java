/*
 * Builds a delivery-group service outside a container by binding the database, property and
 * customer services that its activate step reads; activate itself is not called here.
 */
package dk.jalrolix.dispatch.deliverygroup.impl;

import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class DeliveryGroupServiceLoader {

	public static DeliveryGroupService load(DatabaseService databaseService, PropertyService propertyService, CustomerService customerService) {
		DeliveryGroupServiceOSGi service = new DeliveryGroupServiceOSGi();
		// Each of the three bindings is needed, because activate dereferences all of them.
		service.bindDatabaseConnection(databaseService);
		service.bindPropertyService(propertyService);
		service.bindCustomerService(customerService);
		return service;
	}

}
