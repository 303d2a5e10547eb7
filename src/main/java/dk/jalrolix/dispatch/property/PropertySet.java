/*
 * Declares PropertySet as an AbstractNamedResource with no members of its own.
 */
package dk.jalrolix.dispatch.property;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

public interface PropertySet extends AbstractNamedResource {

}
