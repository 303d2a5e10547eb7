/*
 * Starts a tenant on PostgreSQL only when the database URL is given in the environment, and skips
 * the test otherwise. The settings point the process at the shared database and give the tenant
 * its own schema, user and password. After login, the test checks the exact status JSON, stores a
 * customer with PUT over the REST API and reads it back with GET. Finally it opens its own JDBC
 * connection and finds the row in the tenant's schema, which shows the server wrote to that schema
 * and not elsewhere.
 */
package dk.jalrolix.dispatch.database.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dk.jalrolix.dispatch.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server runs a tenant on PostgreSQL (PLANA_TEST_POSTGRES*, set by .ci/run with the schema, user
 * and password that stubs/postgres-tenant.sh made): it starts, logs in and keeps a customer.
 */
class PostgresTenantTest {

    /**
     * Also used as the prefix of the tenant's own database setting keys below.
     */
    private static final String TENANT = "pgtenant";

    @TempDir
    Path home;

    /**
     * A new client per request; the body is read whole as a string.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void tenantStartsLogsInAndKeepsACustomer() throws Exception {
        String url = System.getenv("PLANA_TEST_POSTGRES");
        // A failed assumption aborts the test as skipped instead of failed.
        assumeTrue(url != null, "PLANA_TEST_POSTGRES not set");
        // The database is the process's (SQLDatabaseFactory), the schema and its user the tenant's
        Map<String, String> settings = Map.of("planaDBType", "POSTGRES", "planaDBUrl", url,
                "planaDBUser", System.getenv("PLANA_TEST_POSTGRES_USER"),
                "planaDBPassword", System.getenv("PLANA_TEST_POSTGRES_PASSWORD"),
                TENANT + ".dk.jalrolix.dispatch.database.schema", System.getenv("PLANA_TEST_POSTGRES_SCHEMA"),
                TENANT + ".dk.jalrolix.dispatch.database.user", System.getenv("PLANA_TEST_POSTGRES_TENANT_USER"),
                TENANT + ".dk.jalrolix.dispatch.database.password", System.getenv("PLANA_TEST_POSTGRES_TENANT_PASSWORD"));
        TestServer server = new TestServer(home, TENANT);
        // Each setting is handed to the server before start, so it applies when the tenant loads.
        settings.forEach(server::set);
        try {
            server.start();
            String root = server.root;
            // The returned key goes in the TestServer.KEY header of the data requests below.
            String key = server.login();
            // Exact match: this tenant is the only one listed, it is up, and the server is
            // healthy.
            assertEquals("{\"tenants\":{\"" + TENANT + "\":true},\"healthy\":true}",
                    send(HttpRequest.newBuilder(URI.create(root + "/status"))).body());

            // The database outlives the test, so each run takes a customer id of its own
            String id = "c" + System.currentTimeMillis();
            // A new customer at version 0 with an empty geolocation list, marked Modified and
            // stamped with the current time.
            JSONObject customer = new JSONObject().put("id", id).put("fullname", "Anna")
                    .put("geoLocations", new JSONObject().put("kind", "dispatch#geolocations")
                            .put("data", new JSONObject().put("geolocations", new JSONArray())))
                    .put("version", 0).put("state", "Modified").put("editor", "System administrator")
                    .put("timestamp_m", System.currentTimeMillis());
            URI customerUri = URI.create(root + "/" + TENANT + "/resources/customer/ids/" + id);
            // The customer is wrapped as "data" under kind "dispatch#customer", the same envelope
            // the GET response is read from.
            HttpResponse<String> put = send(HttpRequest.newBuilder(customerUri).header(TestServer.KEY, key)
                    .PUT(HttpRequest.BodyPublishers.ofString(new JSONObject().put("kind", "dispatch#customer").put("data", customer).toString())));
            // The response body is the failure message, so a rejected PUT shows why.
            assertEquals(200, put.statusCode(), put.body());

            HttpResponse<String> get = send(HttpRequest.newBuilder(customerUri).header(TestServer.KEY, key));
            assertEquals("Anna", new JSONObject(get.body()).getJSONObject("data").getString("fullname"));
            // and it is kept in the tenant's schema
            try (Connection c = DriverManager.getConnection(url, settings.get("planaDBUser"), settings.get("planaDBPassword"))) {
                c.setSchema(System.getenv("PLANA_TEST_POSTGRES_SCHEMA"));
                PreparedStatement select = c.prepareStatement("SELECT fullname FROM customers WHERE id = ?");
                select.setString(1, id);
                ResultSet row = select.executeQuery();
                // next returns false when no row has this id, which fails here.
                assertTrue(row.next());
                assertEquals("Anna", row.getString(1));
            }
        } finally {
            server.restore();
        }
    }
}
