/*
 * Builds a ServiceMonitor on a bare JettyServer bound to a free port and checks its health,
 * metrics and status endpoints over real HTTP. With no tenants listed the server reports healthy;
 * once a tenant is listed whose services were never started, health turns to 503 and status
 * reports that tenant as false.
 */
package dk.jalrolix.dispatch.core.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.au.perpos.core.webservice.JettyServer;
import dk.jalrolix.dispatch.TestServer;

import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceMonitorTest {

    private static HttpResponse<String> get(int port, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void healthStatusAndMetricsAnswerOnTheServersHttpStack() throws Exception {
        int port = TestServer.freePort();
        // try-with-resources closes the server, and with it the port, even when an assertion
        // fails.
        try (JettyServer server = new JettyServer(port, 10, 50, 30000, false)) {
            // The monitor puts its endpoints into the server's servlet registry, so the port
            // answers for it without any other wiring.
            ServiceMonitor monitor = new ServiceMonitor(new PrometheusMeterRegistry(PrometheusConfig.DEFAULT), server.getServletRegistry());
            assertEquals(200, get(port, "/health").statusCode());
            assertEquals(200, get(port, "/metrics").statusCode());

            // A listed tenant whose services are not up yet makes the server unhealthy
            monitor.setTenants(List.of("t1"));
            assertEquals(503, get(port, "/health").statusCode());
            assertTrue(get(port, "/status").body().contains("\"t1\":false"));
            // and stays so after a garbage collection
            System.gc();
            // The same 503 is expected as before the collection.
            assertEquals(503, get(port, "/health").statusCode());
        }
    }
}
