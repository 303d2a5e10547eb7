/*
 * Exposes a resource's group membership as an attribute. The raw value is the stored "rgroup"
 * property, and the display value is built from the group ids resolved through the group provider.
 */
package dk.jalrolix.dispatch.resourcegroup.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Set;

public class ResourceGroupAttribute<R extends AbstractResource> extends AbstractResourceAttribute<R> {
    public static final String DEFAULT_ID = "resourcegroup";

    /**
     * Group provider handed to ResourceGroupUtil so that group ids can be looked up when the
     * display value is built.
     */
    protected ResourceProvider<ResourceGroup> resourceGroupService;

    public ResourceGroupAttribute(ResourceProvider<ResourceGroup> groupService) {
        super(DEFAULT_ID);
        this.resourceGroupService = groupService;
    }

    @Override
    public Object getAttributeRaw(R resource) {
        return resource.getProperty("rgroup");
    }

    @Override
    public Object getAttribute(R resource) {
        // Group ids come from the resource itself; the provider and the translater are only used
        // to turn them into names.
        Set<String> groups = ResourceGroupUtil.getGroupIds(resource);
        return ResourceGroupUtil.getNames(groups, resourceGroupService, getTranslater());
    }

}
