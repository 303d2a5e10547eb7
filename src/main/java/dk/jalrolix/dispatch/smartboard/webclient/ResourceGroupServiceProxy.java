/*
 * Client-side proxy for resource groups; all fetching and caching come from the generic service
 * proxy, and this class only names the resource type and accepts a storage setter.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

public class ResourceGroupServiceProxy extends GenericServiceProxy<ResourceGroup> implements ResourceGroupService {

    public ResourceGroupServiceProxy(String host, ResourceJSONUtil<ResourceGroup> util) {
        super(host, util);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return ResourceGroup.class;
    }

    /**
     * The storage and property service arguments are ignored, since this proxy holds no storage of
     * its own.
     */
    public void setStorage(ResourcesStorageInterface<ResourceGroup> storage, PropertyService propertyService) {
        // nothing to do
    }
    
}
