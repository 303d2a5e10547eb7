/*
 * Name attribute for resource groups that reads the translated name and carries a ".+" pattern,
 * which matches only non-empty values.
 */
package dk.jalrolix.dispatch.resourcegroup.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;

public class ResourceGroupName extends AbstractPropertyAttribute<ResourceGroup> {
    public static final String DEFAULT_ID = "name";

    public ResourceGroupName() {
        super(DEFAULT_ID, "name");
        setProperty("pattern", ".+");
    }

    @Override
    public Object getAttribute(ResourceGroup rg) {
        return ResourceGroupUtil.getNameHidden(rg, getTranslater());
    }
}
