/*
 * Caches service agreements on top of a storage backend and evicts them when their customer
 * changes. Each customer refresh event looks up the trunk-branch agreements linked to that
 * customer id and uncaches them one by one.
 */
package dk.jalrolix.dispatch.admin.storage;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;

import java.util.Map;

public class ServiceAgreementCache extends ResourceStorageCache<ServiceAgreement> {

    public ServiceAgreementCache(ResourcesStorageInterface<ServiceAgreement> database, ResourceEventStream<Customer> customerStream, PropertyUtils propertyUtils) {
        super(database, propertyUtils);
        customerStream.addCacheRefreshHandler((source, e) -> {
            var saIds = getResourceIdsBySourceId(Customer.class, e.getUpdatedId(), ResourceBranchFilter.trunk);
            // A null result means no agreements are indexed for that customer, so nothing is
            // evicted.
            if (saIds != null) {
                for (var saId : saIds) {
                    uncache(saId);
                }
            }
        });
    }

    /**
     * Customer and ExternalResource are the two source types that lookups such as the one above
     * can key on, and both carry the flag false.
     */
    @Override
    protected Map<Class<? extends AbstractResource>, Boolean> getCacheBySources() {
        return Map.of(
            Customer.class, false,
            ExternalResource.class, false
        );
    }
}
