package dk.jalrolix.dispatch.smartboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.smartboard.webclient.CustomerServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.GeoLocationServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.authentication.UserAuthenticationServiceProxy;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoLocationJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.PropertySetJSONUtil;

/**
 * The client's own proxies against the server started here (SQLite in a temp folder), as the
 * client start uses them: login, resource-group selection, loading the tenant's data.
 */
class ClientAgainstServerTest {

    @TempDir
    static Path home;

    private static TestServer server;
    private static String host;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestServer(home, "c1", "auth.jwt.enabled", "true",
                "auth.jwt.secret", "client-test-secret-of-at-least-32-characters").start();
        host = server.url;
    }

    @AfterAll
    static void restoreSettings() {
        server.restore();
        System.clearProperty(AuthenticationTokenUtil.getHeaderName());
        TenantExecutors.clearTenantThreadContext();
    }

    @Test
    void clientLogsInSelectsResourceGroupsAndLoadsTheTenantsData() {
        UserAuthenticationServiceProxy auth = new UserAuthenticationServiceProxy(host);
        assertNull(auth.loginUser("admin", "wrong"));

        Pair<User, String> login = auth.loginUser("admin", "admin");
        assertNotNull(login);
        assertEquals("admin", login.getFirst().getId());
        // As the login dialog does, the token is kept where the proxies read it.
        System.setProperty(AuthenticationTokenUtil.getHeaderName(), login.getSecond());

        assertTrue(auth.selectRgroups(Set.of()));
        String selected = System.getProperty(AuthenticationTokenUtil.getHeaderName());

        // The client's proxies run under the client's tenant, as SmartboardServiceOSGi.activate sets it up.
        TenantExecutors.addApprovedTenant("clientTenant");
        TenantExecutors.setTenantThreadContext("clientTenant");
        PropertyServiceProxy properties = new PropertyServiceProxy(host, new PropertySetJSONUtil());
        properties.setOnline(host, true);
        GeoLocationServiceProxy geo = new GeoLocationServiceProxy(host, new GeoLocationJSONUtil(), properties);
        geo.setOnline(host, true);
        CustomerServiceProxy writer = new CustomerServiceProxy(host, new CustomerJSONUtil(), geo);
        writer.setOnline(host, true);
        Customer customer = CustomerFactory.createCustomer("cust-1", "Customer One", List.of(), Map.of());
        // Stamped with the logged-in user, as the client's ServiceManager does.
        writer.setResource(customer, DefaultVersionModifierFactory.getVersionModifier(customer.getVersion(),
                login.getFirst().getExternalSystemId(), false));

        // A second client's proxy loads the customer the server now holds.
        CustomerServiceProxy reader = new CustomerServiceProxy(host, new CustomerJSONUtil(), geo);
        reader.setOnline(host, true);
        List<Customer> loaded = reader.getResources(new Date(0));
        assertTrue(loaded.stream().anyMatch(c -> c.getId().equals("cust-1") && c.getFullName().equals("Customer One")),
                "customers loaded: " + loaded);
        assertEquals(selected, System.getProperty(AuthenticationTokenUtil.getHeaderName()));
    }
}
