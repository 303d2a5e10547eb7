/*
 * Builds a command for a requester and hands it to the command service together with a version
 * modifier for that requester.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;

public class PlanningCommandUtil {

	private CommandService commandService;

	public PlanningCommandUtil(CommandService commandService) {
		this.commandService = commandService;
	}

	public Command requestCommand(String commandId, String type, Map<String,String> properties, VersionModifier requestedBy) {
		// The command starts at the null version. It must exist before the modifier factory is
		// called, because the factory takes the command itself.
		Command c = new Command(commandId, type, properties, Version.getNullVersion());
		commandService.setResource(c, commandService.getVersionModifierFactory().getVersionModifier(c, requestedBy));
		return c;
	}

}
