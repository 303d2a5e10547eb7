/*
 * Resource-group service on top of the generic resource service. It wires storage in and creates
 * updated group instances.
 */
package dk.jalrolix.dispatch.resourcegroup.impl;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class ResourceGroupServiceImpl extends AbstractResourceService<ResourceGroup> implements ResourceGroupService{

    @Override
    public void setStorage(ResourcesStorageInterface<ResourceGroup> storage, PropertyService propertyService) {
        super.activate(storage, propertyService);
    }

    @Override
    public ResourceGroup getResourceUpdateInstance(ResourceGroup model, Map<String, String> properties, Version v) {
        return new ResourceGroup(model.getId(), properties, v);
    }

}
