package dk.au.perpos.core.webservice;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;

import jakarta.servlet.Servlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.ServletMapping;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty 12 server implementation with ServletRegistry support.
 * Integrates Micrometer metrics for thread pool and connection monitoring.
 */
public final class JettyServer implements ServletRegistry, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(JettyServer.class);

    private final Server server;
    private final ServletContextHandler contextHandler;
    private final JettyServerThreadPoolMetrics metrics;
    /**
     * Keyed by the path given to register, so unregister can find the holder to drop; a second
     * register on the same path replaces the entry.
     */
    private final Map<String, ServletHolder> holders = new ConcurrentHashMap<>();

    public JettyServer(int port, int minThreadPoolSize, int maxThreadPoolSize,
                       int idleTimeout, boolean unsafeSetProperty) {
        // QueuedThreadPool takes the maximum size first and the minimum second; the idle timeout
        // is in milliseconds. Any failure here, including in start, is logged and rethrown
        // unchecked, so no half-built instance is returned.
        try {
            // Create thread pool
            QueuedThreadPool threadPool = new QueuedThreadPool(
                    maxThreadPoolSize,
                    minThreadPoolSize,
                    idleTimeout
            );

            // Create server
            this.server = new Server(threadPool);
            // Adds a JVM shutdown hook that stops the server even if close is never called.
            this.server.setStopAtShutdown(true);

            // Configure context handler
            this.contextHandler = new ServletContextHandler();

            // Configure connector - optionally with URI validation disabled
            // so that ambiguous URIs are not rejected
            ServerConnector connector;
            if (unsafeSetProperty) {
                log.warn("Jetty URI validation is disabled (UriCompliance.UNSAFE + decodeAmbiguousURIs=true). " +
                        "Enable only if required for legacy clients.");
                HttpConfiguration httpConfig = new HttpConfiguration();
                httpConfig.setUriCompliance(UriCompliance.UNSAFE);
                connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
                // Enable lenient URI handling in the servlet layer
                contextHandler.getServletHandler().setDecodeAmbiguousURIs(true);
            } else {
                // Plain connector with Jetty's default HTTP configuration.
                connector = new ServerConnector(server);
            }
            connector.setPort(port);
            // This single connector replaces any others, so the server listens only on the given
            // port.
            server.setConnectors(new Connector[]{connector});

            contextHandler.setContextPath("/");
            // With the context at "/", registration paths are taken from the server root:
            // register("/api", s) serves /api and everything below it.
            server.setHandler(contextHandler);

            // Setup Micrometer metrics
            this.metrics = new JettyServerThreadPoolMetrics(threadPool, Collections.emptyList());
            // Thread-pool metrics go to the global registry. The connection metrics added next
            // walk the server's connectors, so they must come after setConnectors.
            this.metrics.bindTo(Metrics.globalRegistry);

            // Add connection metrics
            JettyConnectionMetrics.addToAllConnectors(server, Metrics.globalRegistry);

            // Start server
            server.start();
            // Reached only after start succeeds.
            log.info("Jetty 12 server started on port {}", port);

        } catch (Exception e) {
            log.error("Error creating Jetty server", e);
            throw new RuntimeException("Failed to start Jetty server", e);
        }
    }

    @Override
    public ServletRegistration register(String path, Servlet servlet) {
        ServletHolder holder = new ServletHolder(servlet);
        holders.put(path, holder);

        contextHandler.addServlet(holder, path + "/*");

        log.debug("Registered servlet at path: {}", path);

        // Return a cleanup handler
        return new ServletRegistration() {
            @Override
            public void unregister() {
                // The handle captures the path, so unregistering through it removes whatever
                // holder is stored for that path at that time.
                JettyServer.this.unregister(path);
            }

            @Override
            public String getPath() {
                return path;
            }
        };
    }

    /**
     * Unregister a servlet (for cleanup).
     */
    private void unregister(String path) {
        // Removing from the map first makes a repeated or unknown unregister a no-op.
        ServletHolder holder = holders.remove(path);
        if (holder != null) {
            try {
                ServletHandler handler = contextHandler.getServletHandler();
                // Drop the holder and its mappings from the handler
                ServletHolder[] newHolders = Arrays.stream(handler.getServlets()).filter(h -> !holder.getName().equals(h.getName())).toArray(ServletHolder[]::new);
                ServletMapping[] newMappings = Arrays.stream(handler.getServletMappings()).filter(m -> !holder.getName().equals(m.getServletName())).toArray(ServletMapping[]::new);
                // setServlets and setServletMappings replace the handler's whole arrays, so the
                // filtered copies keep every other servlet. A mapping is tied to its holder by
                // name, so both filters compare against the holder's name.
                handler.setServlets(newHolders);
                handler.setServletMappings(newMappings);

                log.debug("Unregistered servlet at path: {}", path);
            } catch (Exception e) {
                log.error("Error unregistering servlet at path: {}", path, e);
                // The map entry is already gone at this point, so calling unregister again will
                // not retry the removal.
                throw new RuntimeException("Failed to unregister servlet", e);
            }
        }
    }

    /**
     * Get the servlet registry for this server.
     * Implements ServletRegistry interface.
     *
     * @return this JettyServer as a ServletRegistry
     */
    public ServletRegistry getServletRegistry() {
        return this;
    }

    public void join() {
        try {
            server.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it. join then returns while the
            // server may still be running.
            Thread.currentThread().interrupt();
            log.warn("Server join interrupted", e);
        }
    }

    @Override
    public void close() throws Exception {
        log.info("Stopping Jetty server");
        // The server stops first, so the metrics binder closes only after request threads wind
        // down.
        server.stop();
        metrics.close();
    }
}
