/*
 * Unchecked exception with no message; throwing it from an initiated callback sets the command
 * back to pending instead of error.
 */
package dk.jalrolix.dispatch.command;

public class CommandRestartException extends RuntimeException {
    
}
