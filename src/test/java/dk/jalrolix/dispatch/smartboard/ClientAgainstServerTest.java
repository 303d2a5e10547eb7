package dk.jalrolix.dispatch.smartboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.SwingUtilities;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.webservice.client.Client;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.attributes.CustomerAttributeFactory;
import dk.jalrolix.dispatch.gui.tabs.CustomerTableModel;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteFactory;
import dk.jalrolix.dispatch.notification.impl.NotificationServiceLoader;
import dk.jalrolix.dispatch.notification.web.NotificationServiceProxy;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.smartboard.webclient.CustomerServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.GeoLocationServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.NoteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;
import dk.jalrolix.dispatch.smartboard.webclient.authentication.UserAuthenticationServiceProxy;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoLocationJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.NoteJSONUtil;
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
                "auth.jwt.secret", "client-test-secret-of-at-least-32-characters").start(new NotificationServiceLoader());
        host = server.url;
        server.login(); // the tenant answers logins
    }

    @AfterAll
    static void restoreSettings() {
        server.restore();
        System.clearProperty(AuthenticationTokenUtil.getHeaderName());
        TenantExecutors.clearTenantThreadContext();
    }

    /**
     * The customers tab of a client started after a planner saved the tab's view with the view
     * editor: the saved columns, a row per customer the server holds.
     */
    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void customersTabShowsTheServersCustomersInTheSavedView() throws Exception {
        Pair<User, String> login = new UserAuthenticationServiceProxy(host).loginUser("admin", "admin");
        String user = login.getFirst().getExternalSystemId();
        PropertyServiceProxy properties = server.clientProperties(login.getSecond());
        GeoLocationServiceProxy geo = new GeoLocationServiceProxy(host, new GeoLocationJSONUtil(), properties);
        geo.setOnline(host, true);
        CustomerServiceProxy customers = new CustomerServiceProxy(host, new CustomerJSONUtil(), geo);
        customers.setOnline(host, true);
        Customer anna = CustomerFactory.createCustomer("cust-2", "Anna Berg", List.of(), Map.of("phone", "86123456"));
        customers.setResource(anna, DefaultVersionModifierFactory.getVersionModifier(anna.getVersion(), user, false));

        // The view editor's save, as the planner's client does it (PlanAFrame sets the provider).
        CustomerAttributeFactory planners = new CustomerAttributeFactory(null, mock(ResourceService.class), properties, null, null, null);
        planners.setVersionModifierProvider(v -> DefaultVersionModifierFactory.getVersionModifier(v, user, false));
        planners.updateReport(new ResourceReport<>("default", "default",
                List.of(planners.getAttribute("name"), planners.getAttribute("p@phone")), List.of("name", "phone"), true));

        // A client started afterwards: its proxies load the server's data, its factory the view.
        PropertyServiceProxy properties2 = new PropertyServiceProxy(host, new PropertySetJSONUtil());
        properties2.setOnline(host, true);
        CustomerServiceProxy customers2 = new CustomerServiceProxy(host, new CustomerJSONUtil(), geo);
        customers2.setOnline(host, true);
        customers2.getResources(new Date(0));
        ServiceManager sm = mock(ServiceManager.class);
        when(sm.getResourceService(Customer.class)).thenReturn((ResourceService) customers2);
        when(sm.getFactory(Customer.class)).thenReturn(new CustomerAttributeFactory(null, mock(ResourceService.class), properties2, null, null, null));
        when(sm.getPropertyService()).thenReturn(properties2);
        when(sm.getGeoLocationService()).thenReturn(geo);
        when(sm.getResourceGroupController()).thenReturn(new ResourceGroupController(Set.of(), login.getFirst(), true));
        CustomerTableModel model = new CustomerTableModel(sm);
        // Rows arrive in more than one update, so it waits for the customer's own row
        java.util.function.Supplier<java.util.OptionalInt> annasRow = () -> java.util.stream.IntStream.range(0, model.getRowCount())
                .filter(r -> "Anna Berg".equals(model.getValueAt(r, 0))).findFirst();
        for (int i = 0; i < 500 && annasRow.get().isEmpty(); i++) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertEquals(2, model.getColumnCount());
        // The phone column keeps the name key the view was saved with
        assertEquals("phone", model.getColumnAttributeID(1));
        int row = annasRow.get().orElseThrow();
        assertEquals("86123456", model.getValueAt(row, 1));
    }

    /** The private client's access line: a device an employee registered on the server, as CoreServer serves it. */
    @Test
    void privateClientSeesTheDevicesRegisteredOnTheServer() throws Exception {
        System.setProperty(AuthenticationTokenUtil.getHeaderName(),
                new UserAuthenticationServiceProxy(host).loginUser("admin", "admin").getSecond());
        Client.postAuth(host + "/notification/devices/android", "?userid=e1&registrationid=device-1");

        NotificationServiceProxy devices = new NotificationServiceProxy();
        devices.setOnline(host, true);
        assertEquals(List.of("android"), devices.getClientRegistrations("e1").stream().map(d -> d.getDeviceType()).toList());
    }

    /** A customer's notes of a day asked for while the session had expired are asked for again after the new login. */
    @Test
    void notesOfADayAreFetchedAgainAfterAFailedFetch() throws Exception {
        Pair<User, String> login = new UserAuthenticationServiceProxy(host).loginUser("admin", "admin");
        System.setProperty(AuthenticationTokenUtil.getHeaderName(), login.getSecond());
        NoteServiceProxy notes = new NoteServiceProxy(host, new NoteJSONUtil());
        notes.setOnline(host, true);
        LocalDate day = LocalDate.of(2030, 5, 6);
        Date expire = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Note note = NoteFactory.createNote("note-1", "cust-3", expire, expire, "Ring first", Map.of(), Version.getNullVersion());
        notes.setResource(note, DefaultVersionModifierFactory.getVersionModifier(note.getVersion(),
                login.getFirst().getExternalSystemId(), false));

        System.setProperty(AuthenticationTokenUtil.getHeaderName(), "expired");
        assertThrows(OnlineException.class, () -> notes.getResourcesBySource(Customer.class, "cust-3", day, day, ResourceBranchFilter.trunk));
        System.setProperty(AuthenticationTokenUtil.getHeaderName(), login.getSecond());
        assertEquals(List.of("Ring first"), notes.getResourcesBySource(Customer.class, "cust-3", day, day, ResourceBranchFilter.trunk)
                .stream().map(Note::getNote).toList());
    }

    /** A list of changes that the server refuses (another editor than the logged-in user) fails, as one change does. */
    @Test
    void listOfChangesTheServerRefusesFails() {
        Pair<User, String> login = new UserAuthenticationServiceProxy(host).loginUser("admin", "admin");
        System.setProperty(AuthenticationTokenUtil.getHeaderName(), login.getSecond());
        GeoLocationServiceProxy geo = new GeoLocationServiceProxy(host, new GeoLocationJSONUtil(), server.clientProperties(login.getSecond()));
        geo.setOnline(host, true);
        CustomerServiceProxy customers = new CustomerServiceProxy(host, new CustomerJSONUtil(), geo);
        customers.setOnline(host, true);
        Customer customer = CustomerFactory.createCustomer("cust-4", "Customer Four", List.of(), Map.of());
        assertThrows(OnlineException.class, () -> customers.setResources(List.of(ResourceUpdate.getResourceUpdate(customer,
                DefaultVersionModifierFactory.getVersionModifier(customer.getVersion(), "someone else", false)))));
    }

    /** A text asked for while offline shows its key, and its translation once the client is online. */
    @Test
    void textAskedForOfflineIsTranslatedOnceOnline() {
        System.setProperty(AuthenticationTokenUtil.getHeaderName(),
                new UserAuthenticationServiceProxy(host).loginUser("admin", "admin").getSecond());
        TranslatorProxy texts = new TranslatorProxy();
        assertEquals("#DATEMONTHYEAR#", texts.translate("DATEMONTHYEAR"));
        texts.setOnline(host, true);
        assertEquals("dd-MM-yy", texts.translate("DATEMONTHYEAR"));
    }

    @Test
    void clientLogsInSelectsResourceGroupsAndLoadsTheTenantsData() {
        UserAuthenticationServiceProxy auth = new UserAuthenticationServiceProxy(host);
        Pair<User, String> login = auth.loginUser("admin", "admin");
        assertNotNull(login);
        assertEquals("admin", login.getFirst().getId());
        // As the login dialog does, the token is kept where the proxies read it.
        System.setProperty(AuthenticationTokenUtil.getHeaderName(), login.getSecond());

        assertTrue(auth.selectRgroups(Set.of()));
        String selected = System.getProperty(AuthenticationTokenUtil.getHeaderName());

        // The client's proxies run under the client's tenant, as SmartboardServiceOSGi.activate sets it up.
        PropertyServiceProxy properties = server.clientProperties(selected);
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
