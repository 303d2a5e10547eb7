package dk.jalrolix.dispatch.property;

import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

/**
 * Resource service for named property resources. It adds no methods of its own.
 */
public interface PropertyResourceService<R extends AbstractNamedResource> extends ResourceService<R> {
}
