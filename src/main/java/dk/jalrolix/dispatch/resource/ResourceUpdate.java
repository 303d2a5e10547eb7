/*
 * Describes one change for a batch write: a Full update carries the whole resource and takes its
 * id from it, while Property and Delete updates carry an id and a property map. Instances are
 * built only through the static factories.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.TreeMap;

public class ResourceUpdate<R extends AbstractResource> {
    private final String id;
    private final VersionModifier versionModifier;
    private final Type type;
    /**
     * Set only for Full updates and null otherwise; propertyUpdateMap is the reverse.
     */
    private R resource;
    private Map<String, String> propertyUpdateMap;

    public static <R extends AbstractResource> ResourceUpdate<R> getResourceUpdate(R resource, VersionModifier vm) {
        return new ResourceUpdate<>(resource, vm);
    }

    public static <R extends AbstractResource> ResourceUpdate<R> getResourcePropertyUpdate(String id, String propertyId, String value, VersionModifier vm) {
        // Wraps the single property in a one-entry TreeMap.
        TreeMap<String, String> propertyUpdate = new TreeMap<>();
        propertyUpdate.put(propertyId, value);

        return new ResourceUpdate<>(id, propertyUpdate, Type.Property, vm);
    }

    public static <R extends AbstractResource> ResourceUpdate<R> getResourcePropertyUpdate(String id, Map<String, String> propertyUpdate, VersionModifier vm) {
        return new ResourceUpdate<>(id, propertyUpdate, Type.Property, vm);
    }

    /**
     * A deletion still carries a property map, stored as given.
     */
    public static <R extends AbstractResource> ResourceUpdate<R> getResourceDeletion(String id, Map<String, String> propertyUpdate, VersionModifier vm) {
        return new ResourceUpdate<>(id, propertyUpdate, Type.Delete, vm);
    }

    public enum Type {Full, Property, Delete}

    private ResourceUpdate(R resource, VersionModifier vm) {
        // A null resource yields a Full update with a null id.
        this.id = (resource != null) ? resource.getId() : null;
        this.resource = resource;
        this.versionModifier = vm;
        this.type = Type.Full;
    }

    private ResourceUpdate(String id, Map<String, String> propertyUpdate, Type type, VersionModifier vm) {
        this.id = id;
        // The map is stored as given, not copied, so later changes by the caller show through.
        this.propertyUpdateMap = propertyUpdate;
        this.versionModifier = vm;
        this.type = type;
    }

    public R getResource() {
        return resource;
    }

    public Map<String, String> getPropertyUpdateMap() {
        return propertyUpdateMap;
    }

    public String getId() {
        return id;
    }

    public ResourceUpdate.Type getType() {
        return type;
    }

    public VersionModifier getVersionModifier() {
        return versionModifier;
    }

}
