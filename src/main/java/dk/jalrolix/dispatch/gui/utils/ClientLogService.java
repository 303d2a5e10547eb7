/*
 * Four logging entry points, each tagged with a subsystem name; exception takes the throwable
 * itself instead of a message.
 */
package dk.jalrolix.dispatch.gui.utils;

/**
 * Client side log, whose messages are passed on to the server's client log.
 */
public interface ClientLogService {

    void info(String subsystem, String message);

    void warning(String subsystem, String message);

    void error(String subsystem, String message);

    void exception(String subsystem, Throwable ex);
}
