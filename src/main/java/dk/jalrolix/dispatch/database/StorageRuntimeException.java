/*
 * Unchecked exception for storage failures, with an optional message and, in the two-argument
 * form, a cause.
 */
package dk.jalrolix.dispatch.database;

public class StorageRuntimeException extends RuntimeException {

    public StorageRuntimeException() {
        super();
    }

    public StorageRuntimeException(String string) {
        super(string);
    }

    public StorageRuntimeException(String string, Exception e) {
        super(string, e);
    }
}
