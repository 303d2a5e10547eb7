/*
 * Builds a MeasurementServiceOSGi and binds its database and property services. activate is not
 * called here, so the storage is not yet set up when this returns.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;

public class MeasurementServiceLoader {

    public static MeasurementService load(DatabaseService databaseService,
                                          PropertyService propertyService) {

        MeasurementServiceOSGi s = new MeasurementServiceOSGi();
        s.bindDatabaseConnection(databaseService);
        s.bindPropertyService(propertyService);
        return s;
    }
}
