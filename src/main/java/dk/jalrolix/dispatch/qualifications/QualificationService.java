/*
 * Resource service for Qualification objects, which are looked up by id.
 */
package dk.jalrolix.dispatch.qualifications;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface QualificationService extends ResourceService<Qualification> {

}
