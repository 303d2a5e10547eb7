/*
 * Requests one bike distance through OsrmDirectionsClient against RoutingStub, served on a free
 * local port. The client's PropertyService is a dynamic proxy that answers only getTenantId, and
 * that tenant is approved in TenantExecutors for the length of the test. Two geolocations, given
 * directly as GeoLocationImpl, are routed. The result must match their straight-line distance and
 * a bike speed of 15 km/h.
 */
package dk.jalrolix.dispatch.location.osm.osrm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Transport;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.location.impl.GeoLocationImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.routing.RoutingStub;

/** A distance request through the OSRM 5 client, against the routing stand-in. */
class OsrmDirectionsClientTest {

    @Test
    void bikeDistanceAndTimeFollowTheCoordinates() throws Exception {
        HttpServer server = new RoutingStub(new Properties()).start(0);
        // Approved before the client is built and removed in finally, so the tenant does not stay
        // registered after the test.
        TenantExecutors.addApprovedTenant("osrm-test");
        try {
            // Every method other than getTenantId returns null from this proxy.
            PropertyService tenant = (PropertyService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { PropertyService.class }, (p, m, a) -> m.getName().equals("getTenantId") ? "osrm-test" : null);
            // The URL ends at the bike profile path of the routing stub; the client is created for
            // TransportMode.Bike.
            OsrmDirectionsClient client = new OsrmDirectionsClient("http://127.0.0.1:" + server.getAddress().getPort() + "/route/v1/bike",
                    TransportMode.Bike, 5, tenant);
            GeoLocation aarhus = new GeoLocationImpl("a", "Rådhuspladsen 2, 8000 Aarhus C", "", new WGS84Position(56.1527, 10.2039, 0), Version.getNullVersion());
            GeoLocation odense = new GeoLocationImpl("o", "Flakhaven 2, 5000 Odense C", "", new WGS84Position(55.3960, 10.3886, 0), Version.getNullVersion());

            // requestDistance is asynchronous; the 10 s limit turns a missing answer into a
            // TimeoutException.
            Transport bike = client.requestDistance(aarhus, odense).get(10, TimeUnit.SECONDS);

            double crowFlies = aarhus.getPosition().distance2D(odense.getPosition());
            // The routing stub's route follows the straight line, so the distance must equal the
            // 2D distance between the positions, within 0.5 %.
            assertEquals(crowFlies, bike.getDistance(), crowFlies * 0.005);
            // The duration is the distance at 15 km/h (15 / 3.6 ≈ 4.17 m/s), within 1 s; a 150 000
            // m route gives 36 000 s.
            assertEquals(bike.getDistance() / (15 / 3.6), bike.getDuration(), 1.0);
        } finally {
            TenantExecutors.removeApprovedTenant("osrm-test");
            server.stop(0);
        }
    }
}
