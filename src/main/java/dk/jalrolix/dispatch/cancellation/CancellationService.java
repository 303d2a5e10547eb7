/*
 * A property-backed resource service whose resources are cancellations; it adds no members of its
 * own.
 */
package dk.jalrolix.dispatch.cancellation;

import dk.jalrolix.dispatch.property.PropertyResourceService;

public interface CancellationService extends PropertyResourceService<Cancellation> {

}
