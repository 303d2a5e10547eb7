/*
 * The resource service for commands; it also names the property set that holds the per-command
 * settings.
 */
package dk.jalrolix.dispatch.command;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface CommandService extends ResourceService<Command> {

    public static final String COMMAND_CONFIGURATION = "commandConfiguration";

}
