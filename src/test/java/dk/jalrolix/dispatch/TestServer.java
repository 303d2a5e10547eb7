/*
 * Sets system properties so that the server, built in this JVM with the given module loaders, runs
 * one tenant on two free ports. Every property goes through set, which records its earlier value
 * in saved so that restore can put it back afterwards. The intended order is: construct (ports
 * picked and properties set), start, login, then clientProperties and boardProxies for the client
 * side, and finally restore. freePort, login(String) and deleteSeed are static, so other tests use
 * them without an instance.
 */
package dk.jalrolix.dispatch;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.jalrolix.dispatch.core.loader.Server;
import dk.jalrolix.dispatch.core.loader.ServerModuleLoader;
import dk.jalrolix.dispatch.smartboard.webclient.CalendarServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.CustomerServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.DayRouteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.EmployeeServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.GeoDistanceServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.GeoLocationServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.NoteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RotaProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RouteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ServiceAgreementServiceProxy;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.DayRouteHeaderJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.EmployeeJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoDistanceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoLocationJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.NoteJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.PropertySetJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RotaVisitJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceAgreementJSONUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * The server started in this JVM as CoreServer starts it (ServiceServer: with its modules), one tenant on
 * free ports with SQLite under the given home. The system properties it sets are put back by restore.
 */
public final class TestServer {

    /** The header the login's key goes in. */
    public static final String KEY = "perpos.service.key";

    /**
     * Field initializers run before the constructor body, so port and consolePort are already
     * chosen when url and the port properties are built from them.
     */
    public final int port = freePort();
    public final int consolePort = freePort();
    public final String root = "http://127.0.0.1:" + port;
    public final String url;
    /**
     * Maps each property name to its value before the first set; null means the property was
     * unset.
     */
    private final Map<String, String> saved = new HashMap<>();

    /** settings: more system properties, as name, value, name, value... */
    public TestServer(Path home, String tenant, String... settings) {
        url = root + "/" + tenant;
        set("user.home", home.toString());
        set("tenants", tenant);
        set("org.osgi.service.http.port", Integer.toString(port));
        set("dk.jalrolix.dispatch.core.console.port", Integer.toString(consolePort));
        // settings are read in name, value pairs; an odd count makes settings[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            set(settings[i], settings[i + 1]);
        }
    }

    public static int freePort() {
        // Port 0 asks the system for an unused port; the socket is closed on return, so the port
        // is free again but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            // The checked IOException is wrapped so callers, including the field initializers,
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public void set(String name, String value) {
        // putIfAbsent keeps only the first old value, so setting a name twice still lets restore
        // return to the value from before this TestServer.
        saved.putIfAbsent(name, System.getProperty(name));
        System.setProperty(name, value);
    }

    /**
     * With no loaders, as ServerJobsTest calls it, the server is built with no extra modules.
     */
    public TestServer start(ServerModuleLoader... modules) throws InterruptedException {
        Server.ServerBuilder builder = Server.create();
        for (ServerModuleLoader module : modules) {
            builder.withModule(module);
        }
        // Built on a thread of its own: the server's shutdown hook waits for the thread that built it
        Thread starter = new Thread(() -> builder.build().start());
        // join waits only until build().start() returns on the starter thread; the tenant may
        // still be loading, which login waits out.
        starter.start();
        starter.join();
        return this;
    }

    /**
     * The admin's key, once the tenant at tenantUrl answers the login and its data API (which answers 503 while
     * the tenant's services load, after the login already works); a minute at most.
     */
    public static String login(String tenantUrl) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // Tries every 500 ms; the i > 120 branches take over after about a minute.
        for (int i = 0; ; i++) {
            try {
                HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(tenantUrl
                        + "/authentication/login")).header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("userid=admin&password=admin")).build(),
                        HttpResponse.BodyHandlers.ofString());
                // Before the limit, a non-200 answer gives null and another try; after it, the
                // body is parsed anyway, so a failing login surfaces as a JSONException from
                // getString.
                String key = login.statusCode() == 200 || i > 120 ? new JSONObject(login.body()).getString(KEY) : null;
                // The key is checked by reading route ids with it, and any status but 503 counts
                // as ready; past the limit it is returned without that check.
                if (key != null && (i > 120 || http.send(HttpRequest.newBuilder(URI.create(tenantUrl + "/resources/route/ids?since=1"))
                        .header(KEY, key).build(), HttpResponse.BodyHandlers.discarding()).statusCode() != 503)) {
                    return key;
                }
            } catch (IOException e) {
                // Connection errors are retried until the limit and then rethrown.
                if (i > 120) {
                    throw e;
                }
            }
            Thread.sleep(500);
        }
    }

    /**
     * Uses this server's own tenant url.
     */
    public String login() throws Exception {
        return login(url);
    }

    /**
     * The client's side after its login, as SmartboardServiceOSGi sets it up: the key where its
     * proxies read it, the client's tenant on this thread, and its property proxy online.
     */
    public PropertyServiceProxy clientProperties(String key) {
        // The key goes into a JVM-wide system property, so every thread and proxy in this process
        // sees it.
        System.setProperty(AuthenticationTokenUtil.getHeaderName(), key);
        // The client side runs under the fixed tenant name "clientTenant", separate from the
        // server's tenant, and binds it to the calling thread.
        TenantExecutors.addApprovedTenant("clientTenant");
        TenantExecutors.setTenantThreadContext("clientTenant");
        PropertyServiceProxy properties = new PropertyServiceProxy(url, new PropertySetJSONUtil());
        properties.setOnline(url, true);
        return properties;
    }

    /** The proxies the planning board works through, of those its tests use. */
    public record BoardProxies(CustomerServiceProxy customers, ServiceAgreementServiceProxy agreements,
            RouteServiceProxy routes, RotaProxy rota, CalendarServiceProxy calendars) {
    }

    /** The planning board's proxies made as SmartboardServiceOSGi makes them, online. */
    public BoardProxies boardProxies(PropertyServiceProxy properties) {
        // The order follows the constructors' needs: geo goes into customers and employees,
        // customers into agreements, employees and routes into dayRoutes, and all of them into
        // calendars.
        GeoLocationServiceProxy geo = new GeoLocationServiceProxy(url, new GeoLocationJSONUtil(), properties);
        CustomerServiceProxy customers = new CustomerServiceProxy(url, new CustomerJSONUtil(), geo);
        EmployeeServiceProxy employees = new EmployeeServiceProxy(url, new EmployeeJSONUtil(), geo);
        ServiceAgreementServiceProxy agreements = new ServiceAgreementServiceProxy(url,
                new ServiceAgreementJSONUtil(customers, properties), customers.resourceUpdated(), geo);
        RouteServiceProxy routes = new RouteServiceProxy(url, properties);
        DayRouteServiceProxy dayRoutes = new DayRouteServiceProxy(url, new DayRouteHeaderJSONUtil(employees, routes),
                employees.resourceUpdated(), routes.resourceUpdated());
        RotaProxy rota = new RotaProxy(url, new RotaVisitJSONUtil(customers, agreements));
        GeoDistanceServiceProxy distances = new GeoDistanceServiceProxy(url, new GeoDistanceJSONUtil(), properties);
        CalendarServiceProxy calendars = new CalendarServiceProxy(url, agreements, customers, employees, routes, dayRoutes,
                distances, rota, new NoteServiceProxy(url, new NoteJSONUtil()));
        // All nine proxies are put online against url, including the four that are not returned.
        for (WebClient c : List.of(geo, customers, employees, agreements, routes, dayRoutes, rota, distances, calendars)) {
            c.setOnline(url, true);
        }
        // Only five proxies are returned; the rest stay reachable through the proxies that hold
        // them.
        return new BoardProxies(customers, agreements, routes, rota, calendars);
    }

    /** Deletes the tenant's settings folder that a test seeded in the working folder. */
    public static void deleteSeed(String tenant) throws IOException {
        // The tenant name is resolved against the working folder. Files.walk throws if the folder
        // is missing.
        try (Stream<Path> files = Files.walk(Path.of(tenant))) {
            // Reverse order lists children before their parent, so each folder is already empty
            // when it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Properties that had no earlier value are cleared, because System.setProperty throws
     * NullPointerException on a null value.
     */
    public void restore() {
        saved.forEach((name, value) -> {
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
    }
}
