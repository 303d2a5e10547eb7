package dk.jalrolix.dispatch.core.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {

    @TempDir
    Path home;

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void serverStartsTheTenantAndAnswersHealth() throws Exception {
        int port = freePort();
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        System.setProperty("tenants", "t3");
        System.setProperty("org.osgi.service.http.port", Integer.toString(port));
        System.setProperty("dk.jalrolix.dispatch.core.console.port", Integer.toString(freePort()));
        try {
            // Started on a thread of its own, which the server's shutdown hook waits for
            Thread starter = new Thread(() -> Server.create().build().start());
            starter.start();
            starter.join();

            String root = "http://127.0.0.1:" + port;
            assertEquals(200, get(root + "/health").statusCode());
            assertTrue(get(root + "/status").body().contains("\"t3\":true"));
            // The tenant's data API is served and asks for a login
            assertEquals(401, get(root + "/t3/resources/customer/ids?since=0").statusCode());
        } finally {
            System.setProperty("user.home", userHome);
            System.clearProperty("tenants");
            System.clearProperty("org.osgi.service.http.port");
        }
    }
}
