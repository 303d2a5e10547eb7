/*
 * Keeps a cache of service visits whose size limit comes from a configurable property. It stays in
 * step with customer and service agreement changes by dropping any cached visit that points at the
 * changed record.
 */
package dk.jalrolix.dispatch.calendar.storage;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceStorageStreamedCache;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.util.PropertyUtils;

import java.util.Objects;

public class ServiceVisitCache extends ResourceStorageStreamedCache<ServiceVisit> {
    public ServiceVisitCache(ResourcesStorageInterface<ServiceVisit> dataBase,
                             ResourceEventStream<Customer> customerStream,
                             ResourceEventStream<ServiceAgreement> serviceAgreementStream,
                             PropertyUtils propertyUtils) {
        super(dataBase, propertyUtils);
        
        // When a customer changes, every cached visit whose customer id equals the updated id is
        // invalidated, so it is reloaded with the new customer data.
        customerStream.addCacheRefreshHandler((source, e) -> {
            String id = e.getUpdatedId();
            cache.invalidate(v -> Objects.equals(v.getCustomerId(), id));
        });
        
        // Same rule for service agreements, matched on each visit's agreement id.
        serviceAgreementStream.addCacheRefreshHandler((source, e) -> {
            String id = e.getUpdatedId();
            cache.invalidate(v -> Objects.equals(v.getServiceAgreementId(), id));
        });  
    }
    
    @Override
    protected int getSize() {
        // Reads the configured cache filter size and falls back to 1000 when the property is not
        // set.
        return propertyUtils.getInt("dk.jalrolix.dispatch.servicevisit.cachefiltersize", 1000);
    }

}
