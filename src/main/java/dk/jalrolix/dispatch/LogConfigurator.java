/*
 * Sets up logging once: System.out and System.err go to SLF4J, java.util.logging is bridged to
 * SLF4J, and three verbose library loggers are limited to ERROR.
 */
package dk.jalrolix.dispatch;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

public final class LogConfigurator {
    /**
     * Read and written only inside the synchronized method, so concurrent callers run the setup a
     * single time.
     */
    private static boolean initialized = false;
    public static synchronized void initialize() {
        if (!initialized) {
            SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();
            LoggerFactory.getILoggerFactory(); // make sure logging is initialized before we intercept jul
            if (!SLF4JBridgeHandler.isInstalled()) {
                // Removing the root handlers first keeps java.util.logging from printing each
                // record itself as well as through the bridge.
                SLF4JBridgeHandler.removeHandlersForRootLogger();
                SLF4JBridgeHandler.install();
            }
            // disable INFO messages from various verbose libraries
            ((Logger)LoggerFactory.getLogger("net.sf.jasperreports")).setLevel(Level.ERROR);
            ((Logger)LoggerFactory.getLogger("org.apache.commons.digester.Digester")).setLevel(Level.ERROR);
            ((Logger)LoggerFactory.getLogger("org.apache.commons.beanutils")).setLevel(Level.ERROR);
            initialized = true;
        }
    }
}
