/*
 * Keeps customers and geo-locations in step on the client: when the location proxy reports an
 * updated location, each cached customer that refers to it has its trunk cache entry cleared and
 * is requested again by id. When a customer is updated, its locations are passed to the location
 * proxy's cache.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

public class CustomerServiceProxy extends GenericServiceProxy<Customer> implements CustomerService {

	public CustomerServiceProxy(String host, ResourceJSONUtil<Customer> util, GeoLocationServiceProxy gls) {
		super(host, util);
		gls.resourceUpdated().addRefreshHandler((source, e) -> {
			for (Customer c : getResources()) {
				if (GeoLocatedResource.refersTo(c, e.getUpdated())) { // we don't refer to a location, we clear our resource if it refers to a location.
					// The trunk entry is cleared before the request by id, so the stale copy is
					// dropped first.
					clearCache(c, ResourceBranchFilter.trunk);
					getResource(c.getId());
				}
			}
		});

		resourceUpdated.addRefreshHandler((source, e) -> {
			e.getUpdated().getGeoLocations().forEach(gl -> gls.cache(gl)); // make all locations available in the cache
		});
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return Customer.class;
	}

}
