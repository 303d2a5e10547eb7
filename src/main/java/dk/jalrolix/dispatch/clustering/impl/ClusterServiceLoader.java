/*
 * Creates the cluster module outside a container by binding both services by hand. activate must
 * still be called before the returned service is queried, because the delegate is only built
 * there.
 */
package dk.jalrolix.dispatch.clustering.impl;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class ClusterServiceLoader {

	public static ClusterServiceOSGi load(DatabaseService databaseService, PropertyService propertyService) {
		ClusterServiceOSGi s = new ClusterServiceOSGi();
		s.bindDatabaseService(databaseService);
		s.bindPropertyService(propertyService);
		return s;
	}
}
