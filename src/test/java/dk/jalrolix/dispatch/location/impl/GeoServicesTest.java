/*
 * Checks distances and geocoding as a running server hands them out over its data API, with
 * routing and geocoding served by RoutingStub and GeocodingStub. startServers starts both stubs
 * and then one TestServer for the tenant. That server's car routing URL points at the routing
 * stub, and a ServerModuleLoader gives it a DAWA client pointed at the geocoding stub. One login
 * key, kept in a static field, goes with every request made through send. The distance test stores
 * two geolocations and polls until the routed answer replaces the first estimate. The job test
 * stores a geolocation that only asks to be encoded, triggers encodeGeoLocations over the console
 * socket, and polls until a position appears. The tests use separate ids (g1 and g2, then g3), so
 * their order does not matter.
 */
package dk.jalrolix.dispatch.location.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.core.loader.ServerModuleLoader;
import dk.jalrolix.dispatch.location.GeoLocationEncodingClientFactory;
import dk.jalrolix.dispatch.location.google.DawaGeoEncodingClient;
import dk.jalrolix.track.position.WGS84Position;
import stubs.geocoding.GeocodingStub;
import stubs.routing.RoutingStub;

/**
 * Distances and geocoding as the server gives them, against the routing and geocoding stand-ins:
 * the data API's distance request (routed by CalculateGeoDistanceEventRule through OSRM 5) and the
 * encodeGeoLocations job (DAWA).
 */
class GeoServicesTest {

    /**
     * Also the prefix of the tenant-scoped routing property given to TestServer.
     */
    private static final String TENANT = "geo";

    @TempDir
    static Path home;

    private static HttpServer routing;
    private static HttpServer geocoding;
    private static TestServer server;
    /**
     * Session key from login; send adds it under TestServer.KEY to every request.
     */
    private static String key;

    @BeforeAll
    static void startServers() throws Exception {
        routing = new RoutingStub(new Properties()).start(0);
        Properties addresses = new Properties();
        addresses.setProperty("addresses", "stubs/addresses.csv");
        geocoding = new GeocodingStub(addresses).start(0);
        // Built after the geocoding server has started, since its port is only known then; the
        // anonymous client below captures it.
        String standIn = "http://127.0.0.1:" + geocoding.getAddress().getPort();
        // DAWA's address is fixed in its client; the tenant's geolocation service takes a DAWA client
        // whose requests (the method meant to be replaced) go to the stand-in. A server module gets the
        // tenant's services; geo and props are its geolocation and property services.
        ServerModuleLoader dawaAtStandIn = (t, a, b, c, d, e, f, g, h, i, geo, j, k, props, l, m, n, o, p, q, r, s, u, v, w, x, y) -> () ->
                geo.setGeoLocationEncodingClient(GeoLocationEncodingClientFactory.DAWA, () -> new DawaGeoEncodingClient(props) {
                    @Override
                    protected JSONObject request(String url, List<WebClientUtil.ParamPair> param) throws java.io.IOException, java.net.URISyntaxException {
                        // Only the host prefix is replaced, so the stub sees the same path and
                        // query the public service would.
                        return super.request(url.replace("https://api.dataforsyningen.dk", standIn), param);
                    }
                });
        // The routing property name is tenant-prefixed and ends in car; its value is the routing
        // stub's base URL up to the profile path. The loader goes to start, so its module is part
        // of this server's start-up.
        server = new TestServer(home, TENANT, TENANT + ".dk.jalrolix.dispatch.location.routing.server.car",
                "http://127.0.0.1:" + routing.getAddress().getPort() + "/route/v1/driving").start(dawaAtStandIn);
        // Logged in once here; the key is reused for every request in every test.
        key = server.login();
    }

    @AfterAll
    static void stopServers() {
        // The server is restored before the stubs stop.
        server.restore();
        routing.stop(0);
        geocoding.stop(0);
    }

    @Test
    void distanceRequestGivesTheRoutedDistanceAndTime() throws Exception {
        WGS84Position aarhus = new WGS84Position(56.1527, 10.2039, 0);
        WGS84Position odense = new WGS84Position(55.3960, 10.3886, 0);
        // Positions are stored with altitude 0 and empty properties.
        put("g1", "Rådhuspladsen 2, 8000 Aarhus C", aarhus, new JSONObject());
        put("g2", "Flakhaven 2, 5000 Odense C", odense, new JSONObject());

        // The first answer is the bee-line estimate; the routed one replaces it
        JSONObject distance = get("/resources/geodistance/request/g1/g2/Car");
        // The routed distance arrives later than the first answer, so the endpoint is polled up to
        // 100 times, 100 ms apart (about 10 s). If quality never reaches RoadMap, the assertion
        // below fails and shows the last answer.
        for (int i = 0; i < 100 && !distance.getString("quality").equals("RoadMap"); i++) {
            Thread.sleep(100);
            distance = get("/resources/geodistance/request/g1/g2/Car");
        }
        // The routing stub's route follows the straight line, so the expected distance is the 2D
        // distance between the two positions.
        double crowFlies = aarhus.distance2D(odense);
        assertEquals("RoadMap", distance.getString("quality"));
        // The tolerance is 0.5 % of that distance; for 100 000 m that is 500 m.
        assertEquals(crowFlies, distance.getDouble("distance"), crowFlies * 0.005);
        // The duration has to equal the distance driven at 50 km/h (50 / 3.6 ≈ 13.89 m/s), within
        // 1 s; 100 000 m gives about 7200 s.
        assertEquals(distance.getDouble("distance") / (50 / 3.6), distance.getDouble("duration"), 1.0);
    }

    @Test
    void encodeGeoLocationsJobGivesTheAddressItsCoordinates() throws Exception {
        // An address whose geocoding was asked for and not done
        String written = "Flakhaven 2, 5000 Odense C, Danmark";
        // Empty address and no position; encodingRequested holds the same text as writtenAddress,
        // which marks the address as waiting for the job.
        put("g3", "", null, new JSONObject().put("writtenAddress", written).put("encodingRequested", written));

        // try-with-resources closes the socket, reader and writer even if the job never reports
        // completion; the writer flushes on every println.
        try (Socket socket = new Socket("127.0.0.1", server.consolePort);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            // The command is sent only after the console's greeting has been read up to the tenant
            // list.
            readUntil(in, "Available tenants");
            out.println(TENANT + ".triggerJob encodeGeoLocations");
            // readUntil also returns if the console closes the stream, so a closed console ends
            // the wait instead of hanging; the later polling then fails.
            readUntil(in, "Execution complete");
        }
        JSONObject located = get("/resources/geolocation/ids/g3");
        // The geolocation is written after the job reports, so it is polled up to 100 times, 100
        // ms apart, until it has a position.
        for (int i = 0; i < 100 && !located.has("position"); i++) {
            Thread.sleep(100);
            located = get("/resources/geolocation/ids/g3");
        }
        JSONObject position = located.getJSONObject("position").getJSONObject("data");
        assertEquals(55.3960, position.getDouble("latitude"), 1e-9);
        assertEquals(10.3886, position.getDouble("longitude"), 1e-9);
        // The table's height over the geoid, given over the ellipsoid as the position keeps it
        assertEquals(13.0 + WGS84Position.GEOID_HEIGHT_AROUND_AARHUS, position.getDouble("altitude"), 1e-9);
        // The address comes back as the table row gives it, without the ", Danmark" of the
        // request.
        assertEquals("Flakhaven 2, 5000 Odense C", located.getString("address"));
        // A successful encoding removes the encodingRequested marker from the stored properties;
        // on failure the whole geolocation is shown.
        assertTrue(!located.getString("properties").contains("encodingRequested"), located.toString());
    }

    /**
     * Writes a geolocation through the data API as a dispatch#geolocation envelope in the Created
     * state at version 0. properties is sent as a JSON string, not a nested object. The position
     * is added only when at is non-null. Anything but 200 fails the test and shows the response
     * body.
     */
    private static void put(String id, String address, WGS84Position at, JSONObject properties) throws Exception {
        JSONObject fields = new JSONObject().put("id", id).put("address", address).put("version", 0).put("state", "Created")
                .put("editor", "System administrator").put("timestamp_m", System.currentTimeMillis()).put("timestamp", "2000-01-01 00:00")
                .put("propertyUpdateOnly", false).put("properties", properties.toString());
        if (at != null) {
            fields.put("position", new JSONObject().put("kind", "position#wgs84").put("data", new JSONObject()
                    .put("latitude", at.getLatitude()).put("longitude", at.getLongitude()).put("altitude", 0)));
        }
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(server.url + "/resources/geolocation/ids/" + id))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
                        new JSONObject().put("kind", "dispatch#geolocation").put("data", fields).toString())));
        assertEquals(200, response.statusCode(), response.body());
    }

    /**
     * GETs a data API path, fails on any status but 200 (showing the path and body), and returns
     * only the envelope's data object.
     */
    private static JSONObject get(String path) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(server.url + path)).GET());
        assertEquals(200, response.statusCode(), path + " " + response.body());
        return new JSONObject(response.body()).getJSONObject("data");
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // A new HttpClient for each request; the login key header is added before build, so every
        // caller is authenticated.
        return HttpClient.newHttpClient().send(request.header(TestServer.KEY, key).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Collects lines until one contains end, and includes that line. It stops early at end of
     * stream, when readLine returns null. The text is returned; callers here use it only to wait.
     */
    private static String readUntil(BufferedReader in, String end) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            sb.append(line).append('\n');
            if (line.contains(end)) {
                break;
            }
        }
        return sb.toString();
    }
}
