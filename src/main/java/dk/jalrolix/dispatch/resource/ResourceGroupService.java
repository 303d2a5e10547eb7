/*
 * Service for resource groups that adds setStorage, which takes the group storage and a property
 * service.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.property.PropertyService;

public interface ResourceGroupService extends ResourceService<ResourceGroup> {

  public void setStorage(ResourcesStorageInterface<ResourceGroup> storage, PropertyService propertyService);

}
