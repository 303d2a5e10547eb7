/*
 * Runs one OpenID Connect login: it builds an AuthenticationFlow from the provider's URLs, opens a
 * LocalHttpServerCodeReceiver tied to the flow's state, sends the browser to the authorization
 * URL, waits for the code and exchanges it for tokens. While login is waiting, the receiver is
 * held in the server field so stop() can close it and end the wait. The id token from the last
 * login is kept for one logout as a hint.
 */
package dk.au.perpos.core.userauthentication.openidconnect;

import com.google.common.base.Preconditions;

import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class for orchestrating multiple helper classes to manage an
 * Authentication flow.
 *
 */
@Deprecated(forRemoval = true, since = "phase-2a-round-A")
public final class LoginHelper {
	private final static Logger logger = LoggerFactory.getLogger(LoginHelper.class);
	
	private final Browser browser;
	
	private final String authUrl;
	private final String tokenUrl;
	private final String logoutUrl;
	
	private AuthorizationCodeReceiver server;
	
	private String idTokenHint = "";

	public LoginHelper(final UserAuthenticationProviderInfo userAuthenticationProviderInfo, final Browser browser) {
		Preconditions.checkNotNull(userAuthenticationProviderInfo);
		
		this.browser = Preconditions.checkNotNull(browser);

		// Missing keys become empty strings through optString. With an empty tokenUrl,
		// requestToken returns an empty TokenResponse without sending a request.
		if (userAuthenticationProviderInfo.canDelegateLogin()) {
			final JSONObject externalJson = userAuthenticationProviderInfo.getExternalInformation();

			authUrl = externalJson.optString("authUrl");
			tokenUrl = externalJson.optString("tokenUrl");
			logoutUrl = externalJson.optString("logoutUrl");
		} else
			logoutUrl = tokenUrl = authUrl = "";
	}

	public TokenResponse login(final String... additionalQueryParameters) {
		logger.info("Starting login flow");
		
		// Cleared first so that a failed login cannot leave a stale hint for logout.
		idTokenHint = "";
		
		final AuthenticationFlow flow = new AuthenticationFlow.Builder().withAuthUrl(authUrl).withTokenUrl(tokenUrl)
				.withAdditionalQueryParameters(additionalQueryParameters).build();

		final String successLandingPage = readResource("/login-success.html");

		final String failureLandingPage = readResource("/login-failed.html");
		
		try (final AuthorizationCodeReceiver authorizationCodeReceiver = new LocalHttpServerCodeReceiver(flow.getState(),
				// Use try-with to ensure servers are always closed
				successLandingPage.getBytes(), failureLandingPage.getBytes())) {
			// Published so stop() can close the receiver; the finally block resets it.
			server = authorizationCodeReceiver;
			
			final String redirectUri = authorizationCodeReceiver.getRedirectUri();
	
			final String authorizationUrl = flow.newAuthorizationUrl(redirectUri);
	
			browser.browse(authorizationUrl);
	
			// Blocks until a redirect arrives or the receiver is closed; a failed or mismatched
			// redirect throws IOException, which yields an empty TokenResponse.
			final String code = authorizationCodeReceiver.waitForCode();
			final TokenResponse response = flow.requestToken(code, redirectUri);

			idTokenHint = response.getIdToken();
			
			return response;
		} catch (IOException e) {
			logger.error("Error authenticating user", e);
			return new TokenResponse();
		} finally {
			server = null;
		}
	}

	private String readResource(final String path) {
		try (final InputStream in = getClass().getResourceAsStream(path);) {
			// A missing resource gives an empty landing page; bytes are decoded with the platform
			// default charset.
			return in == null ? "" : new String(in.readAllBytes());
		} catch (IOException e) {
			logger.error("Could not read landing page {} from resources", path, e);
			return "";
		}
	}

	public void stop() {
		final AuthorizationCodeReceiver myServer = server;
		
		if (myServer != null) {
			try {
				myServer.close();
			} catch (IOException e) {
				logger.error("Could not stop token receiver", e);
			}
		}
	}

	static String buildLogoutUrl(final String logoutUrl, final String idToken, final String clientId) {
		if (logoutUrl == null || logoutUrl.isBlank())
			return logoutUrl;

		final String parameter;

		if (idToken != null && !idToken.isEmpty()) {
			parameter = "id_token_hint=" + URLEncoder.encode(idToken, StandardCharsets.UTF_8);
		} else if (clientId != null && !clientId.isBlank()) {
			parameter = "client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8);
		} else {
			return logoutUrl;
		}

		return logoutUrl + (logoutUrl.indexOf('?') < 0 ? "?" : "&") + parameter;
	}

	public TokenResponse logout() {
		// The hint is used once, so a second logout falls back to client_id.
		final String hint = idTokenHint;
		idTokenHint = "";

		final String url = buildLogoutUrl(logoutUrl, hint, AuthenticationFlow.CLIENT_ID);

		if (url != null && !url.isBlank()) {
			// Only whether a hint was sent is logged, never the token itself.
			logger.info("Logging out at {} (id_token_hint={})", logoutUrl, !hint.isEmpty());
			browser.browse(url);
		}

		return new TokenResponse();
	}
}
