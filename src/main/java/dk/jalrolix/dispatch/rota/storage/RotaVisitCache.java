/*
 * Keeps a cache of rota visits on top of a visit storage, sized from a property. It evicts cached
 * visits when a customer or service agreement they point to is refreshed on its event stream. Each
 * handler evicts only the visits whose stored customer id or service agreement id equals the
 * updated id.
 */
package dk.jalrolix.dispatch.rota.storage;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceStorageStreamedCache;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.util.PropertyUtils;

import java.util.Objects;

public class RotaVisitCache extends ResourceStorageStreamedCache<RotaVisit>{

	public RotaVisitCache(ResourcesStorageInterface<RotaVisit> database, final ResourceEventStream<Customer> customerStream,ResourceEventStream<ServiceAgreement> serviceAgreementStream, PropertyUtils propertyUtils) {
		super(database,propertyUtils);
		customerStream.addCacheRefreshHandler((source, e) -> {
			String id = e.getUpdatedId();
			// Objects.equals also matches a visit whose customer id is null when the updated id is
			// null.
			cache.invalidate(v -> 
									{return Objects.equals(v.getCustomerId(),id);
								});
		});
		serviceAgreementStream.addCacheRefreshHandler((source, e) -> {
			String id = e.getUpdatedId();
			cache.invalidate(v -> 
									{return Objects.equals(v.getServiceAgreementId(),id);
			});
		});
	}

	@Override
	protected int getSize() {
		// Read on each call, with 1000 as the default value.
		return propertyUtils.getInt("dk.jalrolix.dispatch.rotavisit.cachefiltersize", 1000);
	}
}
