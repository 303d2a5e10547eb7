/*
 * Drives a browser-based OpenID Connect login. Provider URLs come from the provider's external
 * JSON when it can delegate login, otherwise they are empty. login builds an AuthenticationFlow,
 * starts a local code receiver, opens the authorization URL in the browser, blocks for the code
 * and exchanges it for a token. The running receiver is kept in a field so stop can close it from
 * outside.
 */
package dk.au.perpos.core.userauthentication.openidconnect;

import com.google.common.base.Preconditions;

import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated(forRemoval = true, since = "phase-2a-round-A")
public final class LoginHelper {
    private static final Logger logger = LoggerFactory.getLogger(LoginHelper.class);
    private final Browser browser;
    private final String authUrl;
    private final String tokenUrl;
    private final String logoutUrl;
    /**
     * Non-null only while login is inside its try block; it is cleared in finally.
     */
    private AuthorizationCodeReceiver server;

    public LoginHelper(UserAuthenticationProviderInfo userAuthenticationProviderInfo, Browser browser) {
        Preconditions.checkNotNull(userAuthenticationProviderInfo);
        this.browser = Preconditions.checkNotNull(browser);

        if (userAuthenticationProviderInfo.canDelegateLogin()) {
            JSONObject externalJson = userAuthenticationProviderInfo.getExternalInformation();
            // optString yields an empty string for a missing key, so these fields are never null
            // and pass AuthenticationFlow's null checks.
            authUrl = externalJson.optString("authUrl");
            tokenUrl = externalJson.optString("tokenUrl");
            logoutUrl = externalJson.optString("logoutUrl");
        } else {
            // With an empty token URL, requestToken skips the exchange and returns an empty
            // TokenResponse.
            logoutUrl = tokenUrl = authUrl = "";
        }
    }

    public TokenResponse login(String... additionalQueryParameters) {
        logger.info("Starting login flow");

        final AuthenticationFlow flow = new AuthenticationFlow.Builder()
                .withAuthUrl(authUrl)
                .withTokenUrl(tokenUrl)
                .withAdditionalQueryParameters(additionalQueryParameters)
                .build();

        String successLandingPage = "";
        try {
            successLandingPage = new String(getClass().getResourceAsStream("/login-success.html").readAllBytes());
            // Every occurrence of the text logoutUrl in the page becomes the configured logout
            // URL; if reading fails, the page stays empty.
            successLandingPage = successLandingPage.replaceAll("logoutUrl", logoutUrl);
        } catch (IOException e) {
            logger.error("Could not read login landing page from resources", e);
        }

        try (AuthorizationCodeReceiver authorizationCodeReceiver =
                     new LocalHttpServerCodeReceiver(flow.getState(),
                             successLandingPage.getBytes(),
                             getClass().getResourceAsStream("/login-failed.html").readAllBytes())) {

            // stop reads this reference, so the receiver can be closed while waitForCode is
            // blocking.
            server = authorizationCodeReceiver; // assign code receiver so we can stop it

            final String url = authorizationCodeReceiver.getRedirectUri();
            // The same redirect URI is sent in the authorization URL and again in the token
            // request.
            final String authorizationUrl = flow.newAuthorizationUrl(url);
            browser.browse(authorizationUrl);

            final String code = authorizationCodeReceiver.waitForCode();
            return flow.requestToken(code, url);
        } catch (IOException e) {
            logger.error("Error authenticating user", e);
            return new TokenResponse();
        } finally {
            server = null;
        }
    }

    public void stop() {
        // The field is copied to a local first because login's finally block may null it at any
        // moment.
        final var myServer = server;
        if (myServer != null) {
            try {
                myServer.close();
            } catch (IOException e) {
                logger.error("Could not stop token receiver", e);
            }
        }
    }

    public TokenResponse logout() {
        // Only the browser is sent to the logout URL; the empty TokenResponse signals that no
        // token is held.
        browser.browse(logoutUrl);
        return new TokenResponse();
    }
}
