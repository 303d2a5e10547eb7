/*
 * A checked exception for resource errors; idNotInUse builds one whose message names the unused
 * id.
 */
package dk.jalrolix.dispatch.resource;

public class ResourceException extends Exception {

    public ResourceException(String reason) {
        super(reason);
    }

    public static Exception idNotInUse(String id) {
        return new ResourceException("Id not in use: " + id);
    }
}
