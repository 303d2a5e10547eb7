/*
 * Checks that two servers of one tenant, sharing one home directory and one Redis, keep their
 * caches in step through Redis alone. One server runs in this JVM through TestServer. The other is
 * the same CoreServer main class started as a child process with the same settings given as system
 * properties. A customer is written through the first server, read through the second so that it
 * lands in the second server's cache, then written again. The second server is polled until it
 * shows the new name. The test is skipped when PLANA_TEST_REDIS is unset, and the child process is
 * killed in finally.
 */
package dk.jalrolix.dispatch.messaging.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dk.jalrolix.dispatch.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers of one tenant on one database and one Redis (PLANA_TEST_REDIS, set by .ci/run), one
 * in this JVM and one in a process of its own: a customer changed through one server's data API is
 * seen through the other's, whose cache learns of the change only over Redis (the database monitor
 * is off).
 */
class RedisCacheSyncTest {

    /**
     * Tenant id, used in the settings keys and in the second server's URL path.
     */
    private static final String TENANT = "redissync";
    /**
     * Redis outlives the test and a reliable topic hands a new server earlier messages, so each run
     * takes a customer id of its own.
     */
    private static final String ID = "c" + System.currentTimeMillis();

    /**
     * The same directory is the in-JVM server's home and the child process's user.home, so both
     * use one database.
     */
    @TempDir
    Path home;

    /**
     * Key/value pairs in alternate slots, given to TestServer and turned into -D flags for the
     * child process, so both servers run with identical settings. The database sync is off, so
     * only the messaging sync can carry the change. Its dryrun is off as well.
     */
    private static final String[] SETTINGS = {"tenants", TENANT, "dk.jalrolix.dispatch.messaging", "true",
            "redisMode", "single", TENANT + ".dk.jalrolix.dispatch.database.cache.sync.database", "false",
            TENANT + ".dk.jalrolix.dispatch.database.cache.sync.messaging.dryrun", "false"};

    /** The same server (CoreServer) in a JVM of its own; a second server in this JVM would share its tenant's scheduler. */
    private Process startProcess(String redis, int port) throws Exception {
        // The child runs with this JVM's java binary and classpath. The HTTP and console ports are
        // given explicitly so they do not clash with the in-JVM server.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-DredisNodes=" + redis,
                "-Dorg.osgi.service.http.port=" + port, "-Ddk.jalrolix.dispatch.core.console.port=" + TestServer.freePort()));
        // SETTINGS has an even length; each key at i is paired with its value at i + 1.
        for (int i = 0; i < SETTINGS.length; i += 2) {
            command.add("-D" + SETTINGS[i] + "=" + SETTINGS[i + 1]);
        }
        command.add("dk.jalrolix.plana.CoreServer");
        // stdout and stderr are merged into server-b.log in the home directory, since nothing
        // reads the process's streams.
        return new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true)
                .redirectOutput(home.resolve("server-b.log").toFile()).start();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // A new client for each call with a 10 s request timeout, so a stuck server fails the call
        // instead of blocking the test.
        return HttpClient.newHttpClient().send(request.timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Reads the customer's fullname without checking the status; a body without data or fullname
     * throws a JSONException.
     */
    private static String fullname(String tenantUrl, String key) throws Exception {
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(tenantUrl + "/resources/customer/ids/" + ID))
                .header(TestServer.KEY, key));
        return new JSONObject(r.body()).getJSONObject("data").getString("fullname");
    }

    /**
     * Writes the customer with the given version, which must follow the stored one: the first
     * write uses 0 and the second 1. Anything but 200 fails the test and shows the body.
     */
    private static void put(String tenantUrl, String key, String fullname, long version) throws Exception {
        JSONObject customer = new JSONObject().put("id", ID).put("fullname", fullname)
                .put("geoLocations", new JSONObject().put("kind", "dispatch#geolocations")
                        .put("data", new JSONObject().put("geolocations", new org.json.JSONArray())))
                .put("version", version).put("state", "Modified").put("editor", "System administrator")
                .put("timestamp_m", System.currentTimeMillis());
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(tenantUrl + "/resources/customer/ids/" + ID))
                .header(TestServer.KEY, key)
                .PUT(HttpRequest.BodyPublishers.ofString(new JSONObject().put("kind", "dispatch#customer").put("data", customer).toString())));
        assertEquals(200, r.statusCode(), r.body());
    }

    @Test
    void customerChangedOnOneServerIsSeenOnTheOther() throws Exception {
        String redis = System.getenv("PLANA_TEST_REDIS");
        // Without a Redis the test is skipped rather than failed.
        assumeTrue(redis != null, "PLANA_TEST_REDIS not set");
        TestServer server = new TestServer(home, TENANT, SETTINGS);
        // The in-JVM server gets the same Redis as the child, which receives it as -DredisNodes.
        server.set("redisNodes", redis);
        Process other = null;
        try {
            String a = server.start().url;
            int port = TestServer.freePort();
            // Started only after the first server is up, on a newly picked free port.
            other = startProcess(redis, port);
            // Tenant URLs carry the tenant as their first path segment.
            String b = "http://127.0.0.1:" + port + "/" + TENANT;
            String keyA = TestServer.login(a);
            // Each server issues its own key, and each request goes with the key of the server it
            // is sent to.
            String keyB = TestServer.login(b);

            put(a, keyA, "Anna", 0);
            // b reads the customer into its cache
            assertEquals("Anna", fullname(b, keyB));
            // The second write uses version 1, following the version-0 write above.
            put(a, keyA, "Berta", 1);
            String seen = null;
            // Polled up to 300 times, 100 ms apart (about 30 s plus request time), until b's cache
            // shows the new name.
            for (int i = 0; i < 300 && !"Berta".equals(seen); i++) {
                Thread.sleep(100);
                seen = fullname(b, keyB);
            }
            assertEquals("Berta", seen);
        } finally {
            if (other != null) {
                // other is null if the test failed before the child was started.
                other.destroyForcibly();
            }
            server.restore();
        }
    }
}
