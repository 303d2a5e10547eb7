/*
 * Wires the debtor service into the server: the two bind methods store a property service and a
 * database service, and activate then opens an SQL connection for debtors, wraps it in a
 * DebtorDatabase, registers both with the database service and hands the database to the inherited
 * activation.
 */
package dk.jalrolix.dispatch.debtor.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class DebtorServiceOSGi extends DebtorServiceImpl implements CommandProvider,ServerModule {

	/**
	 * Stays null until bindDatabaseConnection runs, so binding must precede activate.
	 */
	private DatabaseService databaseService;
	private PropertyService propertyService;


	@Override
	public void activate() {
		// Both bind methods must have run first, since propertyService and databaseService are
		// used directly.
		SQLDatabase debtorConn = SQLDatabaseFactory.getConnection(Debtor.class, propertyService);
		// The same connection is wrapped here and also passed separately to databaseService below.
		DebtorDatabase debtorDatabase = new DebtorDatabase(debtorConn);
		// The database is handed to databaseService before super.activate uses it.
		databaseService.activate(debtorDatabase,debtorConn);
		super.activate(debtorDatabase, propertyService);
	}

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	protected void bindDatabaseConnection(DatabaseService conn) {
		this.databaseService = conn;
	}

	@Override
	public String getHelp() {
		// Empty string, so this provider gives no help text.
		return "";
	}
}
