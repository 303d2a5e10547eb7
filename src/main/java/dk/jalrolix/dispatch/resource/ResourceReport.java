/*
 * Describes a named report over resources as an ordered list of attributes, with an index by
 * attribute id and a name key per attribute. Equality and hash code use only the report id.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResourceReport<R extends AbstractResource> {
    private String id;
    private String name;
    private Map<String, ResourceAttribute<R>> attributeMap;
    private Map<String, String> attributesNameKeys;
    private boolean editable;
    private List<ResourceAttribute<R>> attributes;

    public ResourceReport(String id, String name, boolean editable) {
        this(id, name, new LinkedList<>(), new LinkedList<>(), editable);
    }

    /**
     * attributesNameKeys is matched to attributes by position and must be at least as long; for
     * repeated attribute ids the later entry wins in both maps while the list keeps both. The
     * attributes list is stored as given, not copied.
     */
    public ResourceReport(String id, String name, List<ResourceAttribute<R>> attributes, List<String> attributesNameKeys, boolean editable) {
        this.id = id;
        this.name = name;
        this.attributes = attributes;
        this.attributeMap = new HashMap<>();
        this.attributesNameKeys = new HashMap<>();
        for (int i = 0;i < attributes.size(); i++) {
            this.attributeMap.put(attributes.get(i).getId(), attributes.get(i));
            this.attributesNameKeys.put(attributes.get(i).getId(), attributesNameKeys.get(i));
        }
        this.editable = editable;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public List<ResourceAttribute<R>> getAttributes() {
        // Returns a copy, so callers cannot change the report's list through it.
        return new ArrayList<>(this.attributes);
    }

    public boolean hasAttribute(String attributeId) {
        return this.attributeMap.containsKey(attributeId);
    }

    public ResourceAttribute<R> getAttribute(String attributeId) {
        return this.attributeMap.get(attributeId);
    }

    /**
     * Replacing an existing id also swaps it into the list at the same position. A new id goes
     * only into the map, so hasAttribute and getAttribute see it but getAttributes does not, and
     * it has no name key.
     */
    public void setAttribute(ResourceAttribute<R> attribute) {
        ResourceAttribute<R> old = this.attributeMap.put(attribute.getId(), attribute);
        if (old != null) {
            int i = this.attributes.indexOf(old);
            if (i != -1) {
                this.attributes.set(i, attribute);
            }
        }
    }

    public String getAttributeNameKey(String attributeId) {
        return this.attributesNameKeys.get(attributeId);
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof ResourceReport)
            && ((ResourceReport) other).getId().equals(this.id);
    }

}
