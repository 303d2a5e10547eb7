/*
 * Builds the attribute set for qualification resources by registering name, type, levels and
 * category as default attributes, with the name using the generic theme. It also reaches into the
 * controller to add a qualifications attribute to the Role factory, so that roles can show their
 * qualifications.
 */
package dk.jalrolix.dispatch.qualifications.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;

/**
 * Qualification Attribute factory
 */
public class QualificationAttributeFactory extends ResourceAttributeFactory<Qualification> {
    
    public QualificationAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService, 
            PropertyService propertyService, ResourceProvider<Qualification> resourceByDateProvider, AttributeTranslater translater) {
        super(controller, groupService, propertyService, "Qualification", translater);
        addDefaultAttribute(new QualificationName(), genericTheme);
        addDefaultAttribute(new QualificationType());
        addDefaultAttribute(new QualificationLevelAttribute());
        addDefaultAttribute(new QualificationCategory());
        ResourceAttributeFactory<Role> roleFactory = controller.getFactory(Role.class);
        // This happens only when a provider is given and the controller already returns a Role
        // factory at this point. When getFactory returns null here, roles get no qualifications
        // attribute from this constructor.
        if (resourceByDateProvider != null && roleFactory != null) {
            roleFactory.addDefaultAttribute(new RoleQualifications(resourceByDateProvider));
        }
    }

    @Override
    protected boolean editResourceGroups() {
        return true;
    }

    
}
