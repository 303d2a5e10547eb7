package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.util.Set;

/**
 * Command proxy built on the generic service proxy.
 */
public class CommandServiceProxy extends GenericServiceProxy<Command> implements CommandService {

	public CommandServiceProxy(String host, ResourceJSONUtil<Command> util) {
		super(host, util);
		// Starts with an id filter built from an empty id set.
		super.setIdsFilterFilter(new ResourceFilter.ResourceIdFilter(Set.of()));
	}
	
	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return Command.class;
	}

}
