/*
 * Builds a group service outside a container by binding the database and property services. It
 * does not call activate, which the caller must do before use.
 */
package dk.jalrolix.dispatch.resourcegroup.impl;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.au.perpos.core.database.DatabaseService;

public class ResourceGroupServiceLoader {

    public static ResourceGroupService load(DatabaseService databaseService, PropertyService propertyService) {
        ResourceGroupServiceOSGi service = new ResourceGroupServiceOSGi();
        service.bindDatabaseConnection(databaseService);
        service.bindPropertyService(propertyService);
        return service;
    }
}
