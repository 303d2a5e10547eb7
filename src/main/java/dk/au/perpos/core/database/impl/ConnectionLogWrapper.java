/*
 * Times each SQL execution on statements obtained from a wrapped connection and logs it, while
 * every other connection call falls through DelegatingConnection to the real connection. Every
 * statement factory overload hands the driver's statement to logged, which returns a dynamic proxy
 * of the requested JDBC interface. Only proxy methods whose name starts with execute are measured.
 * The SQL text comes from the factory argument for prepared and callable statements, and from the
 * execute call itself for plain statements. Closing the connection also logs how long it stayed
 * open, counted from construction.
 */
package dk.au.perpos.core.database.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the SQL run through a connection on the given logger: each statement at debug level with
 * its duration, and statements taking longer than the threshold (in milliseconds) as warnings.
 */
public class ConnectionLogWrapper extends DelegatingConnection {

    private final Logger log;
    private final long threshold;
    /**
     * Set when the wrapper is built, not when the driver opened the connection, so close reports
     * the wrapper's lifetime.
     */
    private final long opened = System.currentTimeMillis();

    public ConnectionLogWrapper(Connection connection, String loggerName, long threshold) {
        super(connection);
        this.log = LoggerFactory.getLogger(loggerName);
        this.threshold = threshold;
    }

    /**
     * Wraps a statement so that its execute calls are timed and logged. For a plain statement the
     * SQL is the first argument of the execute call.
     */
    private <S extends Statement> S logged(Class<S> type, S statement, String sql) {
        // The proxy implements only the requested interface, so driver-specific statement
        // interfaces are not visible on the returned object. unwrap still reaches the driver
        // statement because it is forwarded like any other non-execute call.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Matches execute, executeQuery, executeUpdate, executeBatch and executeLargeUpdate;
            // everything else, including setters, close and getResultSet, is forwarded untimed.
            if (!method.getName().startsWith("execute")) {
                try {
                    return method.invoke(statement, args);
                } catch (InvocationTargetException e) {
                    // Rethrowing the cause hands callers the driver's own SQLException instead of
                    // the reflection wrapper.
                    throw e.getCause();
                }
            }
            // For createStatement the sql parameter is null, so the text is taken from each
            // execute call's first argument. A plain executeBatch has no argument, so its logged
            // text is empty.
            String text = sql != null ? sql : (args != null && args.length > 0 ? String.valueOf(args[0]) : "");
            long start = System.currentTimeMillis();
            try {
                return method.invoke(statement, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                long time = System.currentTimeMillis() - start;
                // Strictly greater: with a threshold of 500, a 500 ms call is logged at debug and
                // a 501 ms call as a warning.
                if (time > threshold) {
                    log.warn("SQL took {} ms: {}", time, text);
                } else {
                    log.debug("SQL took {} ms: {}", time, text);
                }
            }
        }));
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Passing null makes each execute call supply its own SQL text.
        return logged(Statement.class, connection.createStatement(), null);
    }

    @Override
    public PreparedStatement prepareStatement(String a0) throws SQLException {
        return logged(PreparedStatement.class, connection.prepareStatement(a0), a0);
    }

    @Override
    public CallableStatement prepareCall(String a0) throws SQLException {
        return logged(CallableStatement.class, connection.prepareCall(a0), a0);
    }

    @Override
    public void close() throws SQLException {
        // The duration is logged only after the close succeeded; a close that throws skips the log
        // line.
        connection.close();
        log.debug("Connection closed after {} ms", System.currentTimeMillis() - opened);
    }

    @Override
    public Statement createStatement(int a0, int a1) throws SQLException {
        return logged(Statement.class, connection.createStatement(a0, a1), null);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
        return logged(PreparedStatement.class, connection.prepareStatement(a0, a1, a2), a0);
    }

    @Override
    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
        return logged(CallableStatement.class, connection.prepareCall(a0, a1, a2), a0);
    }

    @Override
    public Statement createStatement(int a0, int a1, int a2) throws SQLException {
        return logged(Statement.class, connection.createStatement(a0, a1, a2), null);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
        return logged(PreparedStatement.class, connection.prepareStatement(a0, a1, a2, a3), a0);
    }

    @Override
    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
        return logged(CallableStatement.class, connection.prepareCall(a0, a1, a2, a3), a0);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
        return logged(PreparedStatement.class, connection.prepareStatement(a0, a1), a0);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
        return logged(PreparedStatement.class, connection.prepareStatement(a0, a1), a0);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
        return logged(PreparedStatement.class, connection.prepareStatement(a0, a1), a0);
    }
}
