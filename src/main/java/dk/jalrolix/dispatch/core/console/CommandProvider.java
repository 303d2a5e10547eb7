package dk.jalrolix.dispatch.core.console;

/**
 * Marks a service whose underscore-prefixed methods become console commands.
 */
public interface CommandProvider {

    /**
     * Gets help string for this command provider.
     * @return the help string for this class/
     */
    String getHelp();
}
