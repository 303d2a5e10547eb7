/*
 * Builds the attribute set for resource groups by registering default attributes in the
 * constructor. These are the hierarchy path, the parent name, the translated name and three plain
 * properties. The hierarchy and parent attributes share the group provider so they can resolve
 * parent ids.
 */
package dk.jalrolix.dispatch.resourcegroup.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ResourceGroupAttributeFactory extends ResourceAttributeFactory<ResourceGroup> {

    public ResourceGroupAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, AttributeTranslater translator) {
        super(controller, groupService, propertyService, "ResourceGroup", translator);

        // The dotted hierarchy path is derived from the parent chain, so it is registered as
        // VIEW_ONLY rather than as an editable value.
        addDefaultAttribute(new ResourceGroupHierarchy(groupService), ResourceAttributeType.VIEW_ONLY);

        addDefaultAttribute(new ResourceGroupParent(groupService));

        // The name attribute is the only one here registered with genericTheme.
        addDefaultAttribute(new ResourceGroupName(), genericTheme);
        addDefaultAttribute(new PropertyAttribute("wfsURL", false));
        addDefaultAttribute(new PropertyAttribute("wfsFeatureNamePropertyId", false));
        addDefaultAttribute(new PropertyAttribute("visitProfileGoal", false));

    }

    /**
     * Always reports true for resource groups.
     */
    @Override
    protected boolean hasExternalRessource() {
        return true;
    }
}
