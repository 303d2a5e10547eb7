/*
 * A resource contract that adds a name to the id and version.
 */
package dk.jalrolix.dispatch.version;

public interface AbstractNamedResource extends AbstractResource {

    String getName();
}
