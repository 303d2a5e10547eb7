/*
 * Joins the resource service with by-source lookups for one resource type.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public interface ResourceBySourceService<R extends AbstractResource> extends ResourceService<R>, ResourceBySourceProvider<R> {

}
