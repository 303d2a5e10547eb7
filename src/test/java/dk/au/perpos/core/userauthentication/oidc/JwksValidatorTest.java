/*
 * Starts an OidcStub provider with one user, "anna", and one client, "cura-plan", then logs in
 * through OidcLoginHelper, which follows the provider's redirects in place of a browser.
 * JwksValidator, configured with that issuer and client, must accept the resulting ID token and
 * report its subject. A second token with the same claims and key id, but signed with a freshly
 * generated RSA key, must be refused. The provider's HTTP server is stopped in finally whether or
 * not an assertion fails.
 */
package dk.au.perpos.core.userauthentication.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import dk.au.perpos.core.userauthentication.openidconnect.OidcLoginHelper;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stubs.oidc.FollowRedirect;
import stubs.oidc.OidcStub;

/** The client's browser login at the OIDC stand-in, and the server's check of the ID token it gives. */
class JwksValidatorTest {

    @Test
    void loginTokenIsAcceptedAndTokenSignedWithAnotherKeyIsRefused() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("user.sub", "anna");
        settings.setProperty("clients", "cura-plan");
        OidcStub idp = new OidcStub(settings);
        // Port 0 lets the system choose a free port, so the issuer URL is read back from idp
        // rather than built here.
        HttpServer server = idp.start(0);
        try {
            // The redirect handler follows each URL it is given, and the login is limited by the
            // 20 second Duration.
            OidcLoginHelper.TokenResult login = new OidcLoginHelper(URI.create(idp.getIssuer()), "cura-plan",
                    url -> FollowRedirect.follow(url), Duration.ofSeconds(20)).login();
            assertTrue(login.isValid());

            // The validator expects the same issuer and client id that the token was issued for,
            // so only the signature differs between the two checks.
            JwksValidator validator = new JwksValidator(OidcProviderConfig.fromProperties(Map.of(
                    OidcProviderConfig.P_ENABLED, "true", OidcProviderConfig.P_PROVIDER_ID, "stub",
                    OidcProviderConfig.P_ISSUER, idp.getIssuer(), OidcProviderConfig.P_CLIENT_ID, "cura-plan")));
            assertEquals("anna", validator.validate(login.idToken()).subject());

            // The same claims and key id, signed with a key the provider does not publish.
            SignedJWT genuine = SignedJWT.parse(login.idToken());
            // The forged key reuses the genuine key id, so the refusal cannot come from an unknown
            // key id alone and has to come from the signature check.
            RSAKey otherKey = new RSAKeyGenerator(2048).keyID(genuine.getHeader().getKeyID()).generate();
            SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(otherKey.getKeyID()).build(),
                    genuine.getJWTClaimsSet());
            forged.sign(new RSASSASigner(otherKey));
            assertThrows(JwksValidator.ValidationException.class, () -> validator.validate(forged.serialize()));
        } finally {
            // stop(0) stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
