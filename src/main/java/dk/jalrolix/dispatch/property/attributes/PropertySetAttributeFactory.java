package dk.jalrolix.dispatch.property.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

/**
 * This factory is the main used factory to handle classes that implement
 * {@link PropertySet}.
 * 
 * The factory is a {@link ResourceAttributeFactory}
 * 
 * @see PropertySet
 */
public class PropertySetAttributeFactory extends ResourceAttributeFactory<PropertySet> {

    /**
     * Constructor for the factory
     * 
     * @param controller
     * @param groupService
     * @param propertyService
     * @param translater
     */
    public PropertySetAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService,
            PropertyService propertyService, AttributeTranslater translater) {
        // The "PropertySet" string is passed to the superclass as given.
        super(controller, groupService, propertyService, "PropertySet", translater);

        {
            // Registers the four default attributes after the superclass constructor has run, in
            // this order: id, size, values, XML.
            addDefaultAttribute(new PropertySetId());
            addDefaultAttribute(new PropertySetSize());
            addDefaultAttribute(new PropertySetValues());
            addDefaultAttribute(new PropertySetXML());
        }
    }

}
