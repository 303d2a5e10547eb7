/*
 * Geocodes addresses through DawaGeoEncodingClient against GeocodingStub, which answers from the
 * rows of stubs/addresses.csv. The client is a subclass whose request method swaps the fixed DAWA
 * host for the local server, so the real parsing code still runs. Its PropertyService is a dynamic
 * proxy that only knows the tenant id, and that tenant is approved in TenantExecutors for the
 * length of the test. One address found in the table must come back with the table's coordinates
 * and address, and one not in it must come back not geolocated.
 */
package dk.jalrolix.dispatch.location.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.impl.WebClientUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.geocoding.GeocodingStub;

/** Geocoding through the DAWA client, against the geocoding stand-in and its address table. */
class DawaGeoEncodingClientTest {

    @Test
    void addressGetsTheCoordinatesOfItsTableRow() throws Exception {
        Properties settings = new Properties();
        // The table is loaded by the stub from this classpath resource; the expected coordinates
        // below are its values.
        settings.setProperty("addresses", "stubs/addresses.csv");
        HttpServer server = new GeocodingStub(settings).start(0);
        // The tenant is approved before any request is made and removed again in finally, so
        // tenants do not build up across tests.
        TenantExecutors.addApprovedTenant("dawa-test");
        try {
            String standIn = "http://127.0.0.1:" + server.getAddress().getPort();
            // The proxy answers getTenantId with the tenant id and every other call with null; a
            // method with a primitive return type would throw NullPointerException when the proxy
            // returns null.
            PropertyService tenant = (PropertyService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { PropertyService.class }, (p, m, a) -> m.getName().equals("getTenantId") ? "dawa-test" : null);
            // The DAWA address is fixed in the client; its request method is the one meant to be replaced.
            DawaGeoEncodingClient client = new DawaGeoEncodingClient(tenant) {
                @Override
                protected JSONObject request(String url, List<WebClientUtil.ParamPair> param) throws java.io.IOException, java.net.URISyntaxException {
                    // Only the host prefix changes, so the stub gets the same path and parameters
                    // the client would send to the public service.
                    return super.request(url.replace("https://api.dataforsyningen.dk", standIn), param);
                }
            };

            // requestGeoEncoding is asynchronous; get with a 10 s limit throws TimeoutException
            // and fails the test if no answer comes.
            GeoLocation odense = client.requestGeoEncoding("g1", "Flakhaven 2, 5000 Odense C, Danmark").get(10, TimeUnit.SECONDS);
            GeoLocation nowhere = client.requestGeoEncoding("g2", "Ingenvej 99, 9999 Intetsted").get(10, TimeUnit.SECONDS);

            assertEquals(55.3960, odense.getPosition().getLatitude(), 1e-9);
            assertEquals(10.3886, odense.getPosition().getLongitude(), 1e-9);
            // The address comes back as the table row gives it, without the ", Danmark" of the
            // written input.
            assertEquals("Flakhaven 2, 5000 Odense C", odense.getGeoLocatedAddress());
            // An address with no table row still completes; its result is simply not geolocated.
            assertFalse(nowhere.isGeoLocated());
        } finally {
            TenantExecutors.removeApprovedTenant("dawa-test");
            server.stop(0);
        }
    }
}
