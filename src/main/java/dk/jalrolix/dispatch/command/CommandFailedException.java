/*
 * An unchecked exception that carries only a message string.
 */
package dk.jalrolix.dispatch.command;

public class CommandFailedException extends RuntimeException {

    public CommandFailedException(String message) {
        super(message);
    }

}
