/*
 * Static helpers that read, compare and clear the properties linking a resource to an external
 * record: the external id, its version, and error and warning entries. Error and warning checks
 * match any property whose key starts with the base key.
 */
package dk.jalrolix.dispatch.version;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Common interface for resources that are externally owned.
 * 
 * note: cura* -> external*
 *
 */
public interface ExternalResource extends AbstractResource {
     // Configuration keys
    public static final String EXTERNAL_RESOURCE_SYNC_MODULE_ID = "dk.jalrolix.dispatch.cura";
    
    // Resource properties. 
    public static final String EXTERNAL_RESOURCE_PROPERTY_ID = "curaId";
    public static final String EXTERNAL_RESOURCE_VERSION_PROPERTY_ID = "curaVersion";
    public static final String EXTERNAL_RESOURCE_UPDATE_ERROR_PROPERTY_ID = "curaError";
    public static final String EXTERNAL_RESOURCE_UPDATE_WARNING_PROPERTY_ID = "curaWarning";

    public static boolean hasExternalReference(Map<String, String> properties) {
        // An empty string still counts as a reference here. isExternal, by contrast, requires a
        // non-empty id.
        return (properties.get(EXTERNAL_RESOURCE_PROPERTY_ID) != null);
    }

    public static boolean hasExternalReference(AbstractResource r) {
        return (r.getProperty(EXTERNAL_RESOURCE_PROPERTY_ID) != null);
    }

    public static String getExternalReference(AbstractResource r) {
        return r.getProperty(EXTERNAL_RESOURCE_PROPERTY_ID);
    }

    public static String getExternalVersion(AbstractResource r) {
        return r.getProperty(EXTERNAL_RESOURCE_VERSION_PROPERTY_ID);
    }

    public static boolean isExternal(AbstractResource r) {
        String v = r.getProperty(EXTERNAL_RESOURCE_PROPERTY_ID);
        return (v != null && !v.isEmpty());
    }

    public static boolean hasErrorMessage(AbstractResource r) {
        return r.getProperties().entrySet().stream().anyMatch(e -> e.getKey().startsWith(EXTERNAL_RESOURCE_UPDATE_ERROR_PROPERTY_ID));
    }

    public static boolean hasErrorMessage(Map<String, String>properties) {
        return properties.entrySet().stream().anyMatch(e -> e.getKey().startsWith(EXTERNAL_RESOURCE_UPDATE_ERROR_PROPERTY_ID));
    }

    public static boolean hasWarningMessage(AbstractResource r) {
        return r.getProperties().entrySet().stream().anyMatch(e -> e.getKey().startsWith(EXTERNAL_RESOURCE_UPDATE_WARNING_PROPERTY_ID));
    }

    public static String getWarningMessage(AbstractResource r) {
        // Joins the values of every warning-prefixed key with commas, in the iteration order of
        // the returned map. The result is empty when there are none.
        return r.getProperties().entrySet().stream().filter(e -> e.getKey().startsWith(EXTERNAL_RESOURCE_UPDATE_WARNING_PROPERTY_ID)).map(e -> e.getValue()).collect(Collectors.joining(","));
    }

    public static String getErrorMessage(Exception ex) {
        // Gives only a class name: the cause's when there is one, otherwise the exception's own.
        // No message text is included.
        return (ex.getCause() != null ? ex.getCause().getClass().getName() : ex.getClass().getName());
    }

    public static void resetExternalIdAndVersionProperties(Map<String, String> propertyUpdate) {
        // Writes null under each of the four keys instead of removing them.
        propertyUpdate.put(EXTERNAL_RESOURCE_PROPERTY_ID, null);
        propertyUpdate.put(EXTERNAL_RESOURCE_VERSION_PROPERTY_ID, null);
        propertyUpdate.put(EXTERNAL_RESOURCE_UPDATE_ERROR_PROPERTY_ID, null);
        propertyUpdate.put(EXTERNAL_RESOURCE_UPDATE_WARNING_PROPERTY_ID, null);

    }

    public static boolean updateKnownByExternal(AbstractResource prev, AbstractResource updated) {
        String updatedId = getExternalReference(updated);
        String updatedVersion = getExternalVersion(updated);
        String prevId = getExternalReference(prev);
        String prevVersion = getExternalVersion(prev);
        // True when the external id or the external version differs. If both are absent on both
        // resources, the result is false.
        return !Objects.equals(updatedId, prevId) || !Objects.equals(prevVersion, updatedVersion);

    }

}
