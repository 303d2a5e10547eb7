/*
 * Wraps a violation storage in the shared resource cache and declares the source resource types
 * the cache works with: service visits, rota visits and repeated service visits.
 */
package dk.jalrolix.dispatch.validation.storage;

import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Map;

public class ViolationStorageCache extends ResourceStorageCache<Violation> implements ViolationStorageinterface {

    public ViolationStorageCache(ResourcesStorageInterface<Violation> database, PropertyUtils propertyUtils) {
        super(database, propertyUtils);
    }

    @Override
    protected Map<Class<? extends AbstractResource>, Boolean> getCacheBySources() {
        // Map.of builds an immutable map and throws on a duplicate key. Each of the three source
        // types is mapped to false.
        return Map.of(ServiceVisit.class, false,
                      RotaVisit.class, false,
                      RepeatedServiceVisit.class, false
                      );
    }

}
