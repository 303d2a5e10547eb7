package dk.jalrolix.dispatch.property.impl;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.DatabaseService;

/***
 * The static {@link PropertyServiceLoader} must be used to load the correct
 * {@link PropertyService} to the application.
 */
public class PropertyServiceLoader {
    /**
     * The database connection is bound before the service is returned.
     */
    public static PropertyService load(PropertyUtils propertyUtils, DatabaseService databaseService) {
        PropertyServiceOSGi service = new PropertyServiceOSGi(propertyUtils);
        service.bindDatabaseConnection(databaseService);
        return service;
    }

}
