package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Command proxy built on the generic service proxy.
 */
public class CommandServiceProxy extends GenericServiceProxy<Command> implements CommandService {

	private final Set<String> ids = ConcurrentHashMap.newKeySet();

	public CommandServiceProxy(String host, ResourceJSONUtil<Command> util) {
		super(host, util);
		// Starts with an id filter built from an empty id set; each command put here is added, so
		// the polls bring the updates of this client's commands.
		super.setIdsFilterFilter(new ResourceFilter.ResourceIdFilter(ids));
	}

	@Override
	public void setResource(Command r, VersionModifier modifier) {
		ids.add(r.getId());
		super.setResource(r, modifier);
	}
	
	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return Command.class;
	}

}
