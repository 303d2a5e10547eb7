/*
 * A resource that can give its id for a given source type.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public interface ResourceBySource extends AbstractResource {

    public String getSourceId(Class<? extends AbstractResource> source);
}
