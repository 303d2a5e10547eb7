/*
 * Starts a full server for tenant "t3" in a temporary home folder, waits until its health check
 * stops answering 503, then checks health, the status report and that the tenant's data API
 * rejects a request without a login. The finally block makes sure restore runs even when an
 * assertion fails.
 */
package dk.jalrolix.dispatch.core.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dk.jalrolix.dispatch.TestServer;

class ServerStartTest {

    @TempDir
    Path home;

    private static HttpResponse<String> get(String url) throws Exception {
        // A new client per call; the body is read whole as a string.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void serverStartsTheTenantAndAnswersHealth() throws Exception {
        TestServer server = new TestServer(home, "t3");
        try {
            String root = server.start().root;
            // 503 while the tenant's services preload; a minute at most
            for (int i = 0; i < 120 && get(root + "/health").statusCode() == 503; i++) {
                Thread.sleep(500);
            }
            // After the loop, a tenant that never finished preloading still answers 503 here and
            // fails the test.
            assertEquals(200, get(root + "/health").statusCode());
            // The status body is JSON that lists each tenant with a flag, so "t3":true means the
            // tenant's services are up.
            assertTrue(get(root + "/status").body().contains("\"t3\":true"));
            // The tenant's data API is served and asks for a login
            assertEquals(401, get(root + "/t3/resources/customer/ids?since=0").statusCode());
        } finally {
            server.restore();
        }
    }
}
