package dk.au.perpos.core.database;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.core.database.SQLTableConfiguration;
import dk.jalrolix.dispatch.database.sql.ConnectionProvider;

/**
 * Hands out connection providers for a database and ties their lifetime to activate and
 * deactivate.
 */
public interface DatabaseService {

    /**
     * Get a data source, that can be use to get a connection.
     *
     * The <i>dbConn</i> is the usual connection string.
     *
     * @param db             database helper object
     * @param dbConn database connection
     * @return DataSource used to get a connection
     */
    ConnectionProvider getDataSource(Database db, String dbConn) throws DatabaseException;

    /**
     * Lets the given database connect through this service.
     */
    void activate(SQLTableConfiguration initClient, Database dbConn);

    void deactivate();
}
