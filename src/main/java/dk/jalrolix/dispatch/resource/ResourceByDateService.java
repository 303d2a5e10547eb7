/*
 * Joins the by-source service with by-date lookups for one resource type.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public interface ResourceByDateService<R extends AbstractResource> extends ResourceBySourceService<R>, ResourceByDateProvider<R> {
}
