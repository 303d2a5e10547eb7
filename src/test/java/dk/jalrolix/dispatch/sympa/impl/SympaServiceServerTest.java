/*
 * Tests the Sympa server over plain HTTP. put writes resources with the server key, and each test
 * then reads back what the server made of them. Every test gives its resources fresh random UUIDs,
 * so tests sharing the server set up in startServer don't hit each other's records. Searches over
 * all routes or groups filter on those ids.
 */
package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.sympa.SympaTestServer;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.EmployeeJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RouteGroupJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RouteJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceAgreementJSONUtil;
import dk.au.perpos.core.userauthentication.User;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Sympa service server's jobs over HTTP, with the data put in through the data API.
 */
class SympaServiceServerTest {

    /**
     * Set once in startServer before any test; every request takes its http client, base address
     * and key from it.
     */
    private static SympaTestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = SympaTestServer.get();
    }

    private static <R extends AbstractResource> void put(ResourceJSONUtil<R> util, R resource) throws Exception {
        // Writes to /resources/<type id>/ids/<resource id>, with the type id taken from the util.
        // The body is the util's update JSON, built with a version modifier from the null version,
        // the system administrator's external id and false. The TestServer.KEY header carries the
        // key.
        HttpResponse<String> r = server.http.send(HttpRequest.newBuilder(URI.create(server.base + "/resources/" + util.getTypeId() + "/ids/" + resource.getId()))
                .header(TestServer.KEY, server.key).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(util.getResourceUpdateAsJSON(resource, DefaultVersionModifierFactory
                        .getVersionModifier(Version.getNullVersion(), User.SYSTEM_ADMINISTRATOR_EXTERNAL_ID, false)).toString())).build(), HttpResponse.BodyHandlers.ofString());
        // With the body as the message, a refused write shows the server's reply in the failure.
        assertEquals(200, r.statusCode(), r.body());
    }

    /** The acknowledge link is opened without a login, as from the employee's mail. */
    private static String acknowledge(String id, String state) throws Exception {
        HttpResponse<String> r = server.http.send(HttpRequest.newBuilder(URI.create(server.base
                + "/sympa/acknowledgeserviceagreement/" + id + "?acknowledged=" + state)).GET().build(), HttpResponse.BodyHandlers.ofString());
        // Only status 200 is accepted, for an unknown id too, so success and failure differ only
        // in the page's text.
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body()).getString("html");
    }

    @Test
    void acknowledgeMarksAKnownAgreement() throws Exception {
        // The customer must be written before the agreement that refers to it, because the page
        // below reads its projectname.
        Customer customer = CustomerFactory.createCustomer(UUID.randomUUID().toString(), "Acme",
                List.of(new UnknownGeoLocation("Havnen 1, 8000 Aarhus C")), Map.of("projectname", "Havnekran"));
        put(new CustomerJSONUtil(), customer);
        String sa = UUID.randomUUID().toString();
        put(new ServiceAgreementJSONUtil(null, null), ServiceAgreementFactory.createServiceAgreement(sa,
                LocalDate.now(), null, customer, "Tur 1", new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1),
                new Hours(), 60, 1, List.of(), Map.of("trip", "1"), List.of(), Version.getNullVersion()));

        // The agreement is named Tur 1, yet the expected page shows Havnekran, the customer's
        // projectname.
        assertEquals("<html><b>Tur:</b> Havnekran - <b>Godkendt</b></html>", acknowledge(sa, "acknowledged"));
        // Reads the agreement back through the data API: its acknowledged property must now hold
        // the state given in the link.
        assertEquals("acknowledged", new ServiceAgreementJSONUtil(null, null)
                .getPropertiesFromJSON(server.get("/resources/serviceagreement/ids/" + sa)).get("acknowledged"));
    }

    @Test
    void acknowledgeRefusesAnUnknownAgreement() throws Exception {
        // Nothing is written first, so the id matches no agreement and the error page comes back.
        assertEquals("<html><b>Fejl: Ukendt tur.</b></html>", acknowledge("no-such-agreement", "acknowledged"));
    }

    @Test
    void anEmployeeGetsARouteOfItsOwn() throws Exception {
        // The test writes only the employee; the route and group checked below must come from the
        // server.
        String employee = UUID.randomUUID().toString();
        put(new EmployeeJSONUtil(), EmployeeFactory.createEmployee(employee, "Jens Hansen",
                List.of(new UnknownGeoLocation("Kajen 2, 8000 Aarhus C")), Map.of("gruppe", "Kranfoerere")));

        // Picks, from all routes, the one whose default employee has this id, so routes left by
        // other tests don't matter. orElseThrow fails the test when there is none. The route takes
        // the employee's name.
        Route route = new RouteJSONUtil().getResourcesFromJSON(server.get("/resources/route/ids?since=1")).stream()
                .filter(r -> employee.equals(r.getDefaultEmployee())).findFirst().orElseThrow();
        assertEquals("Jens Hansen", route.getName());
        // The group holding the route takes its name from the employee's gruppe property.
        RouteGroup group = new RouteGroupJSONUtil().getResourcesFromJSON(server.get("/resources/routegroup/ids?since=1")).stream()
                .filter(g -> RouteGroupUtil.includedInGroup(route, g)).findFirst().orElseThrow();
        assertEquals("Kranfoerere", group.getName());
    }
}
