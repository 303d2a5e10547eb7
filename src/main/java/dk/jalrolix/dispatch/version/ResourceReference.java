package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.time.DateFormatter;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A reference to a resource including additional properties.
 *
 * Instances of this class may be encoded using
 * {@link ResourceReferenceUtil#encodeResourceReferences(java.util.Collection)}.
 * The encoding is parsed back by {@link ResourceReferenceUtil#getResourceReferences(String)}.
 *
 */
public class ResourceReference {

    /**
     * Property id for storing the end date.
     */
    public static final String PROPERTY_ID_END_DATE = "endDate";

    /**
     * hashCode uses only the id while equals also compares properties, so references to one id
     * with different properties share a hash bucket but stay distinct in sets.
     */
    protected String resourceId;
    protected Map<String, String> properties;

    /**
     * Construct a resource reference with single resource id.
     * @param resourceId the resource id
     */
    public ResourceReference(String resourceId) {
        this(resourceId, new TreeMap<>());
    }

    /**
     * Construct a resource reference with resource id and properties.
     * @param resourceId the resource id
     * @param properties the properties
     */
    public ResourceReference(String resourceId, Map<String, String> properties) {
        this.resourceId = resourceId;
        // The map is kept as given, not copied; getProperties and getPropertyKeys return copies.
        this.properties = properties;
    }

    public String getReferenceId() {
        return resourceId;
    }

    public List<String> getPropertyKeys() {
        return new LinkedList<>(properties.keySet());
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, String> getProperties() {
        return new TreeMap<>(properties);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode(); //properties are not included in the hash
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ResourceReference other = (ResourceReference) obj;
        return resourceId.equals(other.resourceId) && properties.equals(other.properties);
    }

    @Override
    public String toString() {
        return "ref:"+resourceId;
    }

    public LocalDate getEndDate() {
        try {
            // Returns null when the stored end date cannot be parsed, rather than throwing.
            return DateFormatter.parseDateOnly(getProperty(PROPERTY_ID_END_DATE), null);
        } catch (DateTimeParseException e) {
            e.printStackTrace();
            return null;
        }
    }

}
