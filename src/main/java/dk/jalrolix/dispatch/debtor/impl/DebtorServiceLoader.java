/*
 * Wires a DebtorService by hand: it creates the OSGi-style implementation and calls its bind
 * methods directly, first for the database service and then for the property service.
 */
package dk.jalrolix.dispatch.debtor.impl;

import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class DebtorServiceLoader {

	public static DebtorService load(DatabaseService databaseService, PropertyService propertyService) {
		DebtorServiceOSGi s = new DebtorServiceOSGi();
		s.bindDatabaseConnection(databaseService);
		s.bindPropertyService(propertyService);
		return s;
	}
}
