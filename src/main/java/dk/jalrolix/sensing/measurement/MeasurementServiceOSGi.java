/*
 * Server module around MeasurementServiceImpl. On activation it opens a SQL database, wraps it in
 * measurement storage and hands that storage to the implementation. Both bind methods must run
 * before activate, because activate uses both the property service and the database service.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.sensing.measurement.impl.MeasurementServiceImpl;
import dk.jalrolix.sensing.measurement.storage.MeasurementsDatabase;
import dk.au.perpos.core.database.DatabaseService;

public class MeasurementServiceOSGi extends MeasurementServiceImpl implements ServerModule {

    private PropertyService propertyService;
    private DatabaseService databaseService;
    private Database conn;

    @Override
    public void activate() {
        // Reads configuration through the property service, so bindPropertyService must have run
        // first.
        conn = SQLDatabaseFactory.getConnection(
                "MeasurementDatabase.db", propertyService);
        MeasurementsDatabase storage = new MeasurementsDatabase(conn);
        // The storage is registered with the database service before super.activate receives it.
        databaseService.activate(storage, conn);
        super.activate(storage);
    }

    @Override
    public void deactivate() {
    }


    public void bindDatabaseConnection(DatabaseService conn) {
        this.databaseService = conn;
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

}
