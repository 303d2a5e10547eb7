/*
 * Starts an OIDC stub on a free port and a test server whose o1 settings enable delegated login
 * against the stub's issuer, with automatic onboarding. It then checks two paths: the login
 * dialog's single sign-on, driven by a background thread that clicks the dialog's Login button,
 * and the server's token exchange, which must refuse a token signed with the wrong key. The
 * servers and the browser override are static state shared by both tests, set up once before them
 * and torn down once after.
 */
package dk.jalrolix.dispatch.gui.login;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.webservice.client.Client;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.gui.Components;
import dk.jalrolix.dispatch.smartboard.webclient.authentication.UserAuthenticationServiceProxy;
import stubs.oidc.FollowRedirect;
import stubs.oidc.OidcStub;

/**
 * The delegated (OIDC) login against the OIDC stand-in and a server started here with the
 * delegated-login settings: the client's single sign-on and the server's token exchange.
 */
class DelegatedLoginTest {

    @TempDir
    static Path home;

    private static HttpServer idpServer;
    private static OidcStub idp;
    private static TestServer server;

    @BeforeAll
    static void startServers() throws Exception {
        Properties idpSettings = new Properties();
        idpSettings.setProperty("user.sub", "anna.stub");
        idpSettings.setProperty("user.name", "Anna Stand-in");
        idp = new OidcStub(idpSettings);
        // Port 0 asks for any free port.
        idpServer = idp.start(0);
        // AUTO_PROVISION with the name attribute mapped to the token's name claim is what gives
        // the first test an employee whose fullname it can read back.
        server = new TestServer(home, "o1", "o1.auth.delegated.oidc.enabled", "true", "o1.auth.delegated.oidc.providerId", "stub",
                "o1.auth.delegated.oidc.issuer", idp.getIssuer(), "o1.auth.delegated.oidc.clientId", "cura-plan",
                "o1.auth.delegated.oidc.onboarding.mode", "AUTO_PROVISION", "o1.auth.delegated.oidc.attribute.name", "name").start();
    }

    @AfterAll
    static void stopServers() {
        idpServer.stop(0);
        server.restore();
        // Clears the system property named after the token header so the session from these tests
        // does not carry into other tests in the same JVM.
        System.clearProperty(AuthenticationTokenUtil.getHeaderName());
        BrowserFactory.clearOverride();
    }

    @Test
    void singleSignOnGivesASessionForTheStandInsUser() throws Exception {
        // The test is skipped without a display, since the dialog must be showing for its button
        // to be found.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        // The override follows the redirects itself instead of opening a real browser, so the
        // stub's answer reaches the client with no one at the keyboard.
        BrowserFactory.setOverride(() -> url -> FollowRedirect.follow(url));
        // The user presses the single sign-on button once the dialog has asked the server how to log in.
        Thread user = new Thread(() -> {
            Optional<JButton> button = Optional.empty();
            // Polls until a showing, enabled Login button appears in a showing UserLoginDialog;
            // the interrupt check lets the loop end if the login returns first.
            while (button.isEmpty() && !Thread.currentThread().isInterrupted()) {
                Thread.onSpinWait();
                button = Stream.of(Window.getWindows()).filter(w -> w instanceof UserLoginDialog && w.isShowing())
                        .flatMap(w -> Components.find(w, JButton.class).stream()).filter(b -> b.isShowing() && b.isEnabled() && b.getText().equals("Login")).findFirst();
            }
            // The click is posted to the Swing event thread rather than made from this thread.
            button.ifPresent(b -> SwingUtilities.invokeLater(b::doClick));
        });
        user.start();
        LoginResult result = UserLogin.requestLogin("o1", server.url, new UserAuthenticationServiceProxy(server.url), false);
        // Stops the polling thread in case it never found the button.
        user.interrupt();

        assertTrue(result.isSuccess());
        // The session the dialog keeps reads the employee made for the stand-in's user.
        String employee = Client.getAuth(server.url + "/resources/employee/ids/" + result.getUser().getId());
        assertTrue(employee.contains("\"fullname\":\"Anna Stand-in\""), employee);
    }

    @Test
    void exchangeRefusesATokenSignedWithAnotherKey() throws Exception {
        SignedJWT genuine = SignedJWT.parse(idp.sign(idp.idToken("cura-plan", null, 600)));
        // The new key keeps the genuine key id, so the server looks up its trusted key as usual
        // and only the signature check can fail.
        RSAKey otherKey = new RSAKeyGenerator(2048).keyID(genuine.getHeader().getKeyID()).generate();
        SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(otherKey.getKeyID()).build(),
                genuine.getJWTClaimsSet());
        forged.sign(new RSASSASigner(otherKey));

        UserAuthenticationServiceProxy proxy = new UserAuthenticationServiceProxy(server.url);
        assertNull(proxy.exchangeOidcToken("stub", forged.serialize()));
        // The genuine token passing with the same claims shows the refusal above comes from the
        // signature alone.
        assertNotNull(proxy.exchangeOidcToken("stub", genuine.serialize()));
    }
}
