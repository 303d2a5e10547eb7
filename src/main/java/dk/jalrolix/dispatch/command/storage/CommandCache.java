/*
 * Puts the shared resource storage cache in front of any command storage, passing the backing
 * store and property utilities straight to the base cache.
 */
package dk.jalrolix.dispatch.command.storage;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.util.PropertyUtils;

public class CommandCache extends ResourceStorageCache<Command> {

	public CommandCache(ResourcesStorageInterface<Command> database,
			PropertyUtils propertyUtils) {
		super(database, propertyUtils);
	}
}
