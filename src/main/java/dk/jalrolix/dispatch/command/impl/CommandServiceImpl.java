/*
 * Supplies the one Command-specific piece of the generic resource service, which is how to build
 * the updated instance from a stored command.
 */
package dk.jalrolix.dispatch.command.impl;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class CommandServiceImpl extends AbstractResourceService<Command>
		implements CommandService {

	@Override
	public Command getResourceUpdateInstance(Command model,
			Map<String, String> properties, Version version) {
		// The id and type come from the stored model, and only the properties and version come
		// from the arguments, so an update never changes a command's id or type.
		return new Command(model.getId(), model.getType(), properties, version);
	}
}
