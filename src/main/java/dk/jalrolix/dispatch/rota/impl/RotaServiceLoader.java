/*
 * Builds a RotaServiceOSGi outside any framework binding, calling its five bind methods with the
 * given services, and hands it back typed as a RotaService.
 */
package dk.jalrolix.dispatch.rota.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.au.perpos.core.database.DatabaseService;

public class RotaServiceLoader {
	/**
	 * Binds the services that activate() reads; the returned service is not activated yet.
	 */
	public static RotaService load(CustomerService customerService, ServiceAgreementService serviceAgreementService,
			DatabaseService databaseService, PropertyService propertyService, RouteService routeService) {
		RotaServiceOSGi s = new RotaServiceOSGi();
		// Each bind runs exactly once, all before the service is returned, so the caller receives
		// it fully bound.
		s.bindCustomerService(customerService);
		s.bindServiceAgreementService(serviceAgreementService);
		s.bindDatabaseConnection(databaseService);
		s.bindPropertyService(propertyService);
		s.bindRouteService(routeService);
		return s;
	}
}
