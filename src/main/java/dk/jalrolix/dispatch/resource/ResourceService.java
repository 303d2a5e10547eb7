/*
 * Adds writes to a resource provider: full, batched and property updates, deletion, pulling,
 * history cleanup and removal, filter registration and pre-update rules; single-resource writes
 * take a VersionModifier.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ResourceService<R extends AbstractResource> extends ResourceProvider<R>{

    void setResource(R updatedResource, VersionModifier versionModifier);

    /**
     * Each ResourceUpdate carries its own VersionModifier and is a full, property or delete
     * update.
     */
    void setResources(List<ResourceUpdate<R>> updates);

    void deleteResource(String resourceId, VersionModifier versionModifier);

    void pullResource(String resourceId, VersionModifier vm);

    void setResourceProperty(String resourceId, String propertyId, String value, VersionModifier versionModifier);

    void addResourceProperties(String resourceId, Map<String, String> properties, VersionModifier versionModifier);

    void cleanupHistory(Date date);

    void deleteResourceHistory(String resourceId);

    String getTenantId();

    ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String filterString);

    void addPreUpdateRule(PreResourceUpdateRule<R> rule);
}
