package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifierFactory;

import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * ResourceProvider is the primary interface for resource access. Resource providers allow access to the current and
 * previous versions of resources. Requesting updates are handle using version numbers. Requesting a version,
 * returns all resources updated since the version.
 * 
 * @param <R> Type of resource provided
 */
public interface ResourceProvider<R extends AbstractResource> extends ResourceProviderGetResource<R> {
	
	/**
	 * Get the current version of the service. The version is the version of the most recently modified resource.
	 * All queries with this version will return no values.
	 * 
	 * @return Current version of the service
	 */
	Version getCurrentVersion();
	
	/**
	 * Gets all resources (not-deleted) matching a set of filters.
	 * 
	 * @param filters Resource filters to apply
	 * @return Stream of resources that matches all filters.
	 */
	Stream<R> getResourcesAsStream(ResourceFilter... filters);

	/**
	 * Get event stream for resource update events.
	 *
	 * @return Event stream
	 */
	ResourceEventStream<R> resourceUpdated();

	/**
	 * Get resource by Id and branch filter.
	 * 
	 * @param resourceId Id of the resource to return
	 * @param resourceBranchFilter Branch filter for the resource to return
	 * @return The resource
	 */
	R getResource(String resourceId, ResourceBranchFilter resourceBranchFilter);
	
	/**
	 * Gets the current versions all resources with no filters.
	 * 
	 * @return The list of all non-deleted resources
	 */
	default List<R> getResources() {
		// The null version resolves to the single-argument Date overload, so this returns all
		// non-deleted resources rather than a diff.
		return getResources(null);
	}
	
	/**
	 * Gets all resources updated since a given version. If version is null, all resources is returned, but deleted ones.
	 * 
	 * @param version Version to query since and null for all resources.
	 * @return The list of all diff resources since given version (these might be dead resources)
	 */
	default List<R> getResources(Date version) {
		// Options 0 and a null filter mean no extra get options and no property filtering. Any
		// narrowing must go through the three-argument overload.
		return getResources(version, 0, null);
	}

	/**
	 * Gets resources with the possibility to specify options and a filter
	 *
	 * @param version    Version to query since and null for all resources.
	 * @param getOptions Get resource options
	 * @param filter     Filter to apply to the properties of resources. Can be null.
	 * @return List of resources that are accepted by the filter.
	 */
	List<R> getResources(Date version, int getOptions, ResourceFilter.PropertyResourceFilter filter);
	
	/**
	 * Gets all resource ids from the resource service.
	 * 
	 * @return List of resource ids for active resources
	 */
	@Deprecated
	List<String> getResourceIds();
	
	/**
	 * Get all version of a resource going back to initial create.
	 * 
	 * @param resourceId ID of the resource to get history for
	 * @return List containing the resource history. Empty if resource does not exist.
	 */
	List<R> getResourceHistory(String resourceId);
	
	/**
	 * Get version modifier factory to create tentative resources used in this service.
	 * 
	 * @return the version modifier factory
	 */
	VersionModifierFactory<R> getVersionModifierFactory();
	
	/**
	 * Whether a resource is included with dispatcher initialization (for clients).
	 * Override in derived class to change default behavior.
	 * 
	 * @param resource Resource under consideration 
	 * @return true if resource should be included (default)
	 */
	default boolean includeInInitialRequest(R resource) {
		// By default every resource is sent when a client initializes. Implementations override
		// this to hold back resources, and it is checked per resource.
		return true;
	}

}
