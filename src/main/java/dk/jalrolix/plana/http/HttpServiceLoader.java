/*
 * Starts an embedded Jetty server in the constructor and exposes it through a minimal OSGi
 * HttpService whose servlets all live in one root context at "/". The constructor builds a bounded
 * thread pool, one connector on the given port and the root handler, binds thread-pool and
 * connection metrics to Micrometer's global registry, and starts the server before creating the
 * service, so activate hands out a live service. close stops the server and then releases the pool
 * metrics, and join blocks until the server stops. Any setup failure surfaces as
 * IllegalStateException.
 */
package dk.jalrolix.plana.http;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.ee8.servlet.ServletMapping;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

public final class HttpServiceLoader {
  private HttpService s;
  private Server server;
  private JettyServerThreadPoolMetrics metrics;

  public HttpServiceLoader(int port, int minThreadPoolSize, int maxThreadPoolSize, int idleTimeout) {
    try {
      // Jetty takes the maximum thread count first, then the minimum, then the idle timeout in
      // milliseconds.
      var threadPool = new QueuedThreadPool(maxThreadPoolSize, minThreadPoolSize, idleTimeout);
      server = new Server(threadPool);
      // Registers a JVM shutdown hook that stops the server even if close is never called.
      server.setStopAtShutdown(true);
      var connector =
          new ServerConnector(server);
        connector.setPort(port);
        server.setConnectors(new Connector[] {
          connector
        });

      server.dumpStdErr();
      var root = new ServletContextHandler();
      root.setContextPath("/");
      metrics = new JettyServerThreadPoolMetrics(threadPool, Collections.emptyList());
      metrics.bindTo(Metrics.globalRegistry);
      // Only connectors already set on the server get connection metrics, so this call has to come
      // after setConnectors.
      JettyConnectionMetrics.addToAllConnectors(server, Metrics.globalRegistry);

      server.setHandler(root);
      server.start();
      

        s = new HttpService() {
       
        // Maps each alias to its holder so unregister can find the servlet by name; a concurrent
        // map, since unregister runs without the lock registerServlet holds.
        private final Map<String, ServletHolder> holders = new ConcurrentHashMap<String, ServletHolder>();

        @Override
        public void unregister(String alias) {
            ServletHolder holder = holders.remove(alias);
            if (holder != null) {
                try {
                    ServletHandler handler = root.getServletHandler();

                    // Servlets and mappings are both rebuilt without entries of this holder's
                    // name, so no mapping is left pointing at a removed servlet.
                    ServletHolder[] newHolders =
                            Arrays.stream(handler.getServlets()).filter(h -> !holder.getName()
                                  .equals(h.getName())).toList().toArray(new ServletHolder[0]);
                  ServletMapping[] newMappings =
                          Arrays.stream(handler.getServletMappings())
                              .filter(m -> !holder.getName()
                                  .equals(m.getServletName())).toList().toArray(new ServletMapping[0]);
                      handler.setServlets(newHolders);
                      handler.setServletMappings(newMappings);
                  } catch (Exception e) {
                      throw new RuntimeException(e);
                  }
              }
          }

          public synchronized void registerServlet(String alias, Servlet servlet,
              @SuppressWarnings("rawtypes") Dictionary initparams, HttpContext context) {
              var holder = new ServletHolder(servlet);
              holders.put(alias, holder);
              root.addServlet(holder,alias+"/*");

          }

          @Override
          public void registerResources(String alias, String name, HttpContext context) {

          }

          @Override
          public HttpContext createDefaultHttpContext() {
              return null;
          }
      };

      } catch (Exception e) {
          throw new IllegalStateException("Error creating server", e);
      }
  }

  public HttpService activate() {
      return s;
  }

  public void close() throws Exception {
      server.stop();
      this.metrics.close();
  }

  public void join() {
      try {
        server.join();
      } catch (Exception e) {
        // Failures while waiting are printed and swallowed, so join simply returns.
        e.printStackTrace();
      }
  }
}
