/*
 * Wires a command service by hand, outside any container, by binding the given property and
 * database services into a new CommandServiceOSGI.
 */
package dk.jalrolix.dispatch.command.impl;

import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class CommandServiceLoader {

	public static CommandService load(PropertyService propertyService,
			DatabaseService databaseService) {
		CommandServiceOSGI service = new CommandServiceOSGI();
		// Both services are only bound here and activate is not called, so the caller must
		// activate the returned service before it can reach storage.
		service.bindPropertyService(propertyService);
		service.bindDatabaseConnection(databaseService);
		return service;
	}
}
