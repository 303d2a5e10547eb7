/*
 * Marker type for modules: a named, versioned resource with no members of its own.
 */
package dk.jalrolix.dispatch.module;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

public interface Module extends AbstractNamedResource {

}
