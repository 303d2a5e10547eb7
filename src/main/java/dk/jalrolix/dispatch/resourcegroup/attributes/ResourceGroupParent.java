/*
 * Shows a group's parent as the parent's name, looked up by parent id through the group provider.
 */
package dk.jalrolix.dispatch.resourcegroup.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.NamedResource;

import java.util.Optional;

public class ResourceGroupParent extends AbstractPropertyAttribute<ResourceGroup> {

    public static final String DEFAULT_ID = "resourcegroupparent";

    private ResourceProvider<ResourceGroup> resourceGroupService;

    public ResourceGroupParent(ResourceProvider<ResourceGroup> groupService) {
        super(DEFAULT_ID, "parent");
        this.resourceGroupService = groupService;
    }

    @Override
    public Object getAttribute(ResourceGroup rg) {
        // With no parent id, or an id the provider resolves to null, the Optional chain ends empty
        // and the result is "", never null.
        return Optional.ofNullable(rg.getParentId())
                .map(resourceGroupService::getResource)
                .map(NamedResource::getName)
                .orElse("");
    }

}
