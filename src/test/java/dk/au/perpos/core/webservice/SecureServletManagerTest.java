/*
 * Wires tenant "t2" by hand under a temporary user.home, with JWT enabled through system
 * properties. It loads and activates the database, property and user authentication services in
 * the order their loaders need them, then mounts the authentication servlets on a Jetty server on
 * a free port. Over HTTP it checks that a wrong password answers 400 and the right one 200 with a
 * three-part JWT. It checks that user/all answers 401 without that token and 200 with it, and that
 * a password reset without a mailer keeps the old password. In finally the services are
 * deactivated in reverse order and the system properties are put back.
 */
package dk.au.perpos.core.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.database.impl.DatabaseServiceLoader;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.impl.UserAuthenticationServiceLoader;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.impl.PropertyServiceLoader;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureServletManagerTest {

    @TempDir
    Path home;

    /**
     * A new HttpClient is made for each request, and the body is read as a String.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void loginGivesAJwtThatOpensTheSecuredServletsAndAWrongPasswordIsRefused() throws Exception {
        // The real user.home is kept so finally can restore it; the tenant's files go under the
        // temporary folder meanwhile.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // The JWT switch and secret are set before any service is loaded, so they are in place
        // when the services are created.
        System.setProperty("auth.jwt.enabled", "true");
        System.setProperty("auth.jwt.secret", "0123456789abcdef0123456789abcdef0123456789");
        // The port is free at this moment only; nothing holds it until Jetty binds it.
        int port = TestServer.freePort();
        // The tenant's user service and authentication servlets, as the tenant start wires them
        PropertyUtils propertyUtils = PropertyUtils.getTenantPropertyUtils("t2");
        // The tenant is approved and bound to this thread before the loaders run on it.
        TenantExecutors.addApprovedTenant("t2");
        TenantExecutors.setTenantThreadContext("t2");
        DatabaseService databaseService = DatabaseServiceLoader.load(propertyUtils);
        PropertyService propertyService = PropertyServiceLoader.load(propertyUtils, databaseService);
        ((ServerModule) propertyService).activate();
        // The user service takes the database and property services, which is why those two are
        // loaded and activated first.
        UserAuthenticationService users = UserAuthenticationServiceLoader.load(databaseService, null, propertyService);
        ((ServerModule) users).activate();

        // try-with-resources closes the Jetty server before finally deactivates the services.
        try (JettyServer server = new JettyServer(port, 10, 50, 30000, false)) {
            SecureServletManager.setupAuthenticationServletManager(server, "t2", users, Logger.getLogger("test"),
                    AuthenticationTokenUtil.getHeaderNames(), propertyUtils);
            String root = "http://127.0.0.1:" + port + "/t2/authentication/";
            HttpRequest.Builder wrongLogin = HttpRequest.newBuilder(URI.create(root + "login"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("userid=admin&password=wrong"));
            // A wrong password is answered with 400, not 401.
            assertEquals(400, send(wrongLogin).statusCode());

            HttpResponse<String> login = send(HttpRequest.newBuilder(URI.create(root + "login"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("userid=admin&password=admin")));
            assertEquals(200, login.statusCode());
            // The login JSON carries the token under the same name that later requests use as
            // their header.
            String token = new JSONObject(login.body()).getString(AuthenticationTokenUtil.getHeaderName());
            // split takes a regular expression, so the dot is escaped; header, payload and
            // signature give three parts.
            assertEquals(3, token.split("\\.").length, "a JWT");

            // The same request without the token header is refused with 401.
            assertEquals(401, send(HttpRequest.newBuilder(URI.create(root + "user/all"))).statusCode());
            HttpResponse<String> all = send(HttpRequest.newBuilder(URI.create(root + "user/all"))
                    .header(AuthenticationTokenUtil.getHeaderName(), token));
            assertEquals(200, all.statusCode());
            assertTrue(all.body().contains("admin"));

            // A password reset with no mailer to send the new password leaves the password as it was
            assertEquals(200, send(HttpRequest.newBuilder(URI.create(root + "resetpassword"))
                    .header(AuthenticationTokenUtil.getHeaderName(), token)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("userid=admin"))).statusCode());
            // A successful login with the old password shows that the reset left the password
            // unchanged.
            assertEquals(200, send(HttpRequest.newBuilder(URI.create(root + "login"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("userid=admin&password=admin"))).statusCode());
        } finally {
            ((ServerModule) users).deactivate();
            ((ServerModule) propertyService).deactivate();
            // user.home gets its saved value back, while the two JWT properties had no saved value
            // and are cleared.
            System.setProperty("user.home", userHome);
            System.clearProperty("auth.jwt.enabled");
            System.clearProperty("auth.jwt.secret");
        }
    }
}
