/*
 * Unchecked exception raised when no registered group has a command with the requested name.
 */
package dk.jalrolix.dispatch.core.console;

public class ConsoleCommandNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -4989244617907071164L;

    public ConsoleCommandNotFoundException(String message) {
        super(message);
    }

}
