/*
 * Resource service for Location resources.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface LocationService extends ResourceService<Location> {

}
