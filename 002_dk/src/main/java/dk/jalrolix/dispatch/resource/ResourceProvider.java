/*
 * Declares read access to versioned resources of one type: single lookup (inherited) or per branch
 * filter, full lists, filtered streams, lists changed since a date, ids, per-resource history, the
 * current version, the version modifier factory and an event stream for updates.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifierFactory;

import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

public interface ResourceProvider<R extends AbstractResource> extends ResourceProviderGetResource<R> {

    Version getCurrentVersion();

    Stream<R> getResourcesAsStream(ResourceFilter... filters);

    ResourceEventStream<R> resourceUpdated();

    R getResource(String resourceId, ResourceBranchFilter branchFilter);

    List<R> getResources();

    List<R> getResources(Date delta);

    List<R> getResources(Date delta, int interval, ResourceFilter.PropertyResourceFilter includePattern);

    List<String> getResourceIds();

    List<R> getResourceHistory(String resourceId);

    VersionModifierFactory<R> getVersionModifierFactory();

    boolean includeInInitialRequest(R resource);
}
