/*
 * Resource attribute that reports a property set's id, registered under propertysetid unless
 * another attribute id is passed to the constructor.
 */
package dk.jalrolix.dispatch.property.attributes;

import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * The implementation for {@link PropertySet}
 * 
 * @see PropertySet
 */
public class PropertySetId extends AbstractResourceAttribute<PropertySet> {
    public final static String DEFAULT_ID = "propertysetid";

    /**
     * Constructor
     */
    public PropertySetId() {
        // The no-argument form just delegates with DEFAULT_ID.
        this(DEFAULT_ID);
    }

    /**
     * Constructor
     * 
     * @param id
     */
    public PropertySetId(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(PropertySet ps) {
        return ps.getId();
    }
}
