/*
 * Resource attribute that reports how many property keys a set holds, under the id propertysetsize
 * by default.
 */
package dk.jalrolix.dispatch.property.attributes;

import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * The implementation for {@link PropertySet}
 * 
 * @see PropertySet
 */
public class PropertySetSize extends AbstractResourceAttribute<PropertySet> {

    public final static String DEFAULT_ID = "propertysetsize";

    /**
     * Constructor
     */
    public PropertySetSize() {
        this(DEFAULT_ID);
    }

    /**
     * Constructor
     * 
     * @param id
     */
    public PropertySetSize(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(PropertySet ps) {
        // Counts keys only, so a set with keys a and b yields 2 whatever their values; an empty
        // set yields 0.
        return ps.getPropertyKeys().size();
    }
}
