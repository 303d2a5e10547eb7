/*
 * Base class for resources that hold an id, a version and their own copy of the property map. The
 * getters hand out new collections, so callers cannot change the stored properties through them.
 */
package dk.jalrolix.dispatch.version;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractAbstractResource implements AbstractResource {

    protected String id;
    protected Map<String, String> properties;
    protected Version version;

    public AbstractAbstractResource(String id, Map<String, String> properties, Version version) {
        this.id = id;
        // The properties argument must be non-null. Every key is interned as it is copied, so a
        // null key throws here and the stored map never holds one.
        this.properties = new HashMap<>();

        for (Map.Entry<String, String> e : properties.entrySet()) {
            this.properties.put(e.getKey().intern(), e.getValue());
        }
        this.version = version;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public List<String> getPropertyKeys() {
        return new LinkedList<>(properties.keySet());
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    @Override
    public Map<String, String> getProperties() {
        // The TreeMap copy gives callers keys in natural order. A later change to the copy leaves
        // this resource untouched.
        return new TreeMap<>(properties);
    }

    public String toString() {
        // Gives text such as "SomeResource: 42, " followed by the version's own toString.
        return getClass().getSimpleName() + ": " + id + ", " + version;
    }
}
