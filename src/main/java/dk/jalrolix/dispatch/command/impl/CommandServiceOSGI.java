/*
 * Makes the command service a loadable server module. The bind methods store the database and
 * property services, and activate later reads them to build the storage stack. Activation opens an
 * SQL connection for Command, wraps it in a CommandDatabase and layers a CommandCache over that.
 * It then registers the uncached database with the database service and hands the cache to the
 * base resource service.
 */
package dk.jalrolix.dispatch.command.impl;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.storage.CommandCache;
import dk.jalrolix.dispatch.command.storage.CommandDatabase;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.DatabaseService;

public class CommandServiceOSGI extends CommandServiceImpl implements
		CommandProvider, ServerModule {

	private DatabaseService databaseService;
	private PropertyService propertyService;

	@Override
	public void activate() {
		PropertyUtils propertyUtils = propertyService
				.getEnvironmentPropertyUtils();
		SQLDatabase conn = SQLDatabaseFactory.getConnection(Command.class,
				propertyService);
		CommandDatabase dbCommand = new CommandDatabase(conn);
		CommandCache dbCommandCached = new CommandCache(dbCommand,
				propertyUtils);
		// The database service receives the raw CommandDatabase and its connection, while the
		// resource service reads and writes through the cache built on top of it.
		databaseService.activate(dbCommand, conn);
		super.activate(dbCommandCached, propertyService);
	}

	@Override
	public String getHelp() {
		return "";
	}

	protected void bindDatabaseConnection(DatabaseService conn) {
		this.databaseService = conn;
	}

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

}
