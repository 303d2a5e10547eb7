/*
 * Read-only contract for versioned resources that carry string properties.
 */
package dk.jalrolix.dispatch.version;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public interface AbstractResource {

    public Version getVersion();

    public String getId();

    public Collection<String> getPropertyKeys();

    public String getProperty(String id);

    public boolean hasProperty(String key);

    public Map<String, String> getProperties();

    
    /**
     * Objects.equals lets two null ids match. getVersion() must be non-null on this side, and
     * isBefore decides which version is newer.
     */
    public default boolean isSameResourceAndNewer(AbstractResource isNewer) {
        return Objects.equals(getId(), isNewer.getId()) && getVersion().isBefore(isNewer.getVersion());
    }
}
