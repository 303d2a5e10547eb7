package dk.jalrolix.dispatch.database.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Source of JDBC connections; each call should yield a new one.
 */
public interface ConnectionProvider {
	/**
	 * Obtains a new connection.
	 *
	 * @return A new connection.
	 * @throws SQLException If the connection could not be obtained.
	 */
	Connection getConnection() throws SQLException;
}
