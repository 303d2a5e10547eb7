/*
 * Marker type for items that adds nothing to AbstractNamedResource.
 */
package dk.jalrolix.dispatch.items;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

public interface Item extends AbstractNamedResource
{

}
