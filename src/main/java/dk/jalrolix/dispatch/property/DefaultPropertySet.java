/*
 * Represents a property set whose id also serves as its name; the one-argument constructor starts
 * it with the null version and an empty TreeMap, which keeps property keys sorted.
 */
package dk.jalrolix.dispatch.property;

import dk.jalrolix.dispatch.property.attributes.PropertySetId;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.TreeMap;

public class DefaultPropertySet extends AbstractAbstractResource implements PropertySet {
    public DefaultPropertySet(String id) {
        this(id, Version.getNullVersion(), new TreeMap<String, String>());
    }

    public DefaultPropertySet(String id, Version version, Map<String, String> properties) {
        super(id, properties, version);
    }

    @Override
    public String getName() {
        return getId();
    }

    @Override
    public String toString() {
        // The text form comes from the PropertySetId attribute read from this set.
        return new PropertySetId().getAttribute(this).toString();
    }
}
