/*
 * Checked exception raised by database setup, carrying a message and optionally the causing
 * exception.
 */
package dk.au.perpos.core.database;

public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable e) { super(message, e); }
}
