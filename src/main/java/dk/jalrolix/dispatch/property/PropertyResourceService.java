package dk.jalrolix.dispatch.property;

import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Map;

/**
 * Resource service for named property resources.
 */
public interface PropertyResourceService<R extends AbstractNamedResource> extends ResourceService<R> {

	/**
	 * A resource of the service's type with the null version, not stored.
	 */
	R createResourceInstance(String id, String name, Map<String, String> properties);
}
