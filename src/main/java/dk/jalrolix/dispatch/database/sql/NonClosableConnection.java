/*
 * Lets several users share one JDBC connection: their close calls are swallowed, so closing has to
 * go through the wrapped connection itself.
 */
package dk.jalrolix.dispatch.database.sql;

import java.sql.Connection;

import dk.au.perpos.core.database.impl.DelegatingConnection;

/**
 * A connection shared by its users: close does nothing, everything else goes to the wrapped
 * connection.
 */
public class NonClosableConnection extends DelegatingConnection {

    public NonClosableConnection(Connection connection) {
        super(connection);
    }

    @Override
    public void close() {
    }
}
