/*
 * Resource attribute that renders every key/value pair of a property set as one readable line,
 * under propertysetvalues by default.
 */
package dk.jalrolix.dispatch.property.attributes;

import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.Map;

/**
 * The implementation for {@link PropertySet}
 * 
 * @see PropertySet
 */
public class PropertySetValues extends AbstractResourceAttribute<PropertySet> {
    public final static String DEFAULT_ID = "propertysetvalues";

    /**
     * Constructor
     */
    public PropertySetValues() {
        this(DEFAULT_ID);
    }

    /**
     * Constructor
     * 
     * @param id
     */
    public PropertySetValues(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(PropertySet ps) {
        StringBuffer s = new StringBuffer();
        for (Map.Entry<String, String> w : ps.getProperties().entrySet()) {
            // The separator goes before every entry but the first, so {a=1, b=2} becomes <a: 1>,
            // <b: 2> in the map's iteration order; an empty set gives an empty buffer.
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append("<" + w.getKey() + ": " + w.getValue() + ">");
        }
        return s;
    }
}
