package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.time.When;

/**
 * Defines the interface for a resource that includes a "when" indicating its validity period.
 *
 */
public interface TimedResource extends ResourceBySource {

    /**
     * Returns the validity period of the resource.
     * @return the validity period
     */
    public When when();

}
