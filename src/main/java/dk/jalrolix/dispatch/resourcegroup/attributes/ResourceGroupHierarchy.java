/*
 * Computes a group's full path as a dot-joined string of names from the top ancestor down to the
 * group. It walks the parent ids recursively through the group provider.
 */
package dk.jalrolix.dispatch.resourcegroup.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.LinkedList;
import java.util.List;

public class ResourceGroupHierarchy extends AbstractResourceAttribute<ResourceGroup> {

    public static final String DEFAULT_ID = "resourcegrouphierarchy";

    /**
     * Only set by the provider constructor; the id-only constructor leaves it null, and it is
     * needed whenever a group has a parent id.
     */
    private ResourceProvider<ResourceGroup> resourceGroupService;

    public ResourceGroupHierarchy(ResourceProvider<ResourceGroup> groupService) {
        this(DEFAULT_ID);
        this.resourceGroupService = groupService;
    }

    public ResourceGroupHierarchy(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(ResourceGroup rg) {
        // For example, C with parent B whose parent is A gives "A.B.x", where x is C's translated
        // name.
        return String.join(".", getNameHierarchy(rg, true));
    }

    /**
     * Recurses to the root first and appends on the way back, so names end up root-first. A null
     * group (including a parent id the provider does not resolve) yields an empty list, which cuts
     * the chain there.
     */
    private List<String> getNameHierarchy(ResourceGroup group, boolean first) {
        if (group == null) {
            return new LinkedList<>();
        }
        
        String parentId = group.getParentId();
        List<String> list = parentId == null ? new LinkedList<>() :
                getNameHierarchy(resourceGroupService.getResource(parentId), false);
        
        // Only the requested group uses the translated name; ancestors contribute their plain
        // getName value.
        if(first) {
            list.add(ResourceGroupUtil.getNameHidden(group, getTranslater()));
        }
        else {
            list.add(group.getName());
        }
        
        return list;
    }

}
