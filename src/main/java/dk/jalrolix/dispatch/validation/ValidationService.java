/*
 * Date-indexed service for Violation resources; it declares no members of its own.
 */
package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.resource.ResourceByDateService;

public interface ValidationService extends ResourceByDateService<Violation> {
	
}
