package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

/**
 * A factory for not OSGi enabled applications to load the {@link GeoLocationService}.
 *
 */
public class GeoLocationServiceLoader {

	/**
	 * Only binds the property and database services in place of the OSGi container; activation is
	 * not done here.
	 */
	public static GeoLocationService load(PropertyService propertyService, DatabaseService databaseService) {
		GeoLocationServiceOSGi s = new GeoLocationServiceOSGi();
		s.bindPropertyService(propertyService);
		s.bindDatabaseConnection(databaseService);
		return s;
	}
}
