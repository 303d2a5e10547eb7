/*
 * Checked exception for storage failures, with an optional underlying cause.
 */
package dk.jalrolix.dispatch.database;

/**
 * Checked exception for failures while saving resources.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Exception e) {
        super(message, e);
    }
}
