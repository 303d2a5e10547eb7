/*
 * Unchecked wrapper for any failure raised while a console command runs.
 */
package dk.jalrolix.dispatch.core.console;

public class ConsoleCommandException extends RuntimeException {

    private static final long serialVersionUID = -8994638523385648504L;

    public ConsoleCommandException(Throwable cause) {
        super(cause);
    }

}
