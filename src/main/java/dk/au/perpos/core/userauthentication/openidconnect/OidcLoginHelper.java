/*
 * Drives an OpenID Connect authorization-code login with PKCE for a desktop client. The
 * constructor runs provider discovery once and prepares an ID-token validator. login() then opens
 * the authorization URL in a browser, waits on a local redirect listener for the code, exchanges
 * the code at the token endpoint and validates any ID token returned. The static helpers pick the
 * issuer and client id out of a provider record before a helper is built. The server field is the
 * only state shared between calls, which lets stop() close the listener of a login in progress.
 * Every outcome comes back as a TokenResult rather than as a thrown exception.
 */
package dk.au.perpos.core.userauthentication.openidconnect;

import com.google.common.base.Preconditions;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OIDC authorization-code + PKCE login helper used by the desktop client to
 * acquire an access token + refresh token from the configured OIDC provider.
 *
 * <p>Runs OpenID Connect discovery against the configured issuer, builds an
 * {@link IDTokenValidator} for the ID token signature check, and returns a
 * {@link TokenResult} that carries the refresh token.
 */
public final class OidcLoginHelper {
    private static final Logger logger = LoggerFactory.getLogger(OidcLoginHelper.class);

    /** System property: OIDC client id. Default {@link #DEFAULT_CLIENT_ID}. */
    public static final String CLIENT_ID_PROPERTY = "auth.client.oidc.clientid";
    /** Default OIDC client id used when no property is set. */
    public static final String DEFAULT_CLIENT_ID = "cura-plan";
    /** Default login round-trip timeout. */
    public static final Duration DEFAULT_LOGIN_TIMEOUT = Duration.ofMinutes(5);

    private final Browser browser;
    private final ClientID clientId;
    /**
     * Discovery result, fixed at construction; login() and logout() read their endpoints from it,
     * so later calls do no discovery.
     */
    private final OIDCProviderMetadata metadata;
    private final IDTokenValidator idTokenValidator;
    /**
     * Handed to the local code receiver on every login; the shorter constructor uses five minutes.
     */
    private final Duration loginTimeout;

    /**
     * Receiver that captures the redirected authorization code while a login
     * is running; {@code null} otherwise.
     */
    private AuthorizationCodeReceiver server;

    /**
     * Construct a helper bound to the supplied OIDC provider. Resolves
     * metadata via OpenID Connect discovery (network I/O).
     *
     * @param issuer    OIDC issuer URI (e.g.
     *                  {@code https://idp.example/realms/demo})
     * @param clientId  OIDC client id (must be non-empty)
     * @param browser   browser strategy used to open the authorization URL
     * @throws IOException when discovery fails
     */
    public OidcLoginHelper(URI issuer, String clientId, Browser browser) throws IOException {
        this(issuer, clientId, browser, DEFAULT_LOGIN_TIMEOUT);
    }

    /**
     * Same as the three-argument constructor but with a caller-chosen wait for the redirect. A
     * null argument or an empty client id is rejected before any network call is made.
     */
    public OidcLoginHelper(URI issuer, String clientId, Browser browser, Duration loginTimeout) throws IOException {
        Preconditions.checkNotNull(issuer);
        Preconditions.checkArgument(clientId != null && !clientId.isEmpty(), "clientId required");
        this.browser = Preconditions.checkNotNull(browser);
        this.clientId = new ClientID(clientId);
        this.loginTimeout = Preconditions.checkNotNull(loginTimeout);

        // Discovery fetches the provider metadata over the network; its GeneralException is
        // wrapped so callers only have to handle IOException.
        try {
            this.metadata = OIDCProviderMetadata.resolve(new Issuer(issuer));
        } catch (GeneralException e) {
            throw new IOException("OIDC discovery failed for issuer=" + issuer, e);
        }

        // The accepted signing algorithms are the ones the provider advertises for ID tokens, kept
        // in advertised order. A null or empty list falls back to the set {RS256} alone.
        List<JWSAlgorithm> advertised = metadata.getIDTokenJWSAlgs();
        Set<JWSAlgorithm> acceptedAlgs = (advertised != null && !advertised.isEmpty())
            ? new LinkedHashSet<>(advertised)
            : Set.of(JWSAlgorithm.RS256);

        // Keys come from the discovered JWKS URI, and the selector only yields keys for algorithms
        // in the accepted set.
        JWKSource<SecurityContext> jwkSource = JWKSourceBuilder.create(metadata.getJWKSetURI().toURL()).build();
        JWSKeySelector<SecurityContext> keySelector = new JWSVerificationKeySelector<>(acceptedAlgs, jwkSource);
        // The validator checks the token's issuer and its audience (this client id) as well as the
        // signature. The final null leaves no decryption key selector, so only signed, unencrypted
        // ID tokens can pass.
        this.idTokenValidator = new IDTokenValidator(metadata.getIssuer(), this.clientId, keySelector, null);

        logger.info("OIDC discovery resolved. issuer={} jwksUri={} acceptedAlgs={}",
            metadata.getIssuer(), metadata.getJWKSetURI(), acceptedAlgs);
    }

    /**
     * Derive an OIDC issuer URI from a provider record, trying in priority:
     * the record's top-level issuer → {@code issuer} field of the external
     * information → Keycloak {@code keycloakAuthUrl} + {@code realmId} →
     * {@code keycloakUrl} + {@code realmId} → trailing-path strip of
     * {@code authUrl}. Returns empty when the record cannot delegate login or
     * the first matching candidate is not a parseable URI.
     */
    public static Optional<URI> deriveIssuer(UserAuthenticationProviderInfo info) {
        // No issuer is derived unless the record allows delegated login.
        if (info == null || !info.canDelegateLogin()) {
            return Optional.empty();
        }
        String topLevel = info.getIssuer();
        // Each step returns as soon as its candidate is non-blank, even if tryUri then yields
        // empty; later candidates are not tried in that case.
        if (topLevel != null && !topLevel.isBlank()) {
            return tryUri(topLevel);
        }
        JSONObject ext = info.getExternalInformation();
        if (ext == null) {
            return Optional.empty();
        }
        String explicit = ext.optString("issuer", null);
        if (explicit != null && !explicit.isBlank()) {
            return tryUri(explicit);
        }
        String realm = ext.optString("realmId", null);
        String authBase = ext.optString("keycloakAuthUrl", null);
        // Both the realm and the base must be non-blank. For example, a base ending in "/auth/"
        // with realm "demo" gives ".../auth/realms/demo".
        if (realm != null && !realm.isBlank() && authBase != null && !authBase.isBlank()) {
            return tryUri(stripTrailingSlash(authBase) + "/realms/" + realm);
        }
        // Reached only when keycloakAuthUrl or realmId is absent or blank, since the previous
        // branch returns otherwise.
        String kcBase = ext.optString("keycloakUrl", null);
        if (realm != null && !realm.isBlank() && kcBase != null && !kcBase.isBlank()) {
            return tryUri(stripTrailingSlash(kcBase) + "/realms/" + realm);
        }
        String authUrl = ext.optString("authUrl", null);
        // Cuts the authorization-endpoint path off to recover the realm issuer, e.g.
        // ".../realms/demo/protocol/openid-connect/auth" becomes ".../realms/demo"; any other
        // authUrl yields empty.
        if (authUrl != null && authUrl.endsWith("/protocol/openid-connect/auth")) {
            return tryUri(authUrl.substring(0, authUrl.length() - "/protocol/openid-connect/auth".length()));
        }
        return Optional.empty();
    }

    /**
     * URI.create reports a malformed string with IllegalArgumentException, which is turned into an
     * empty result.
     */
    private static Optional<URI> tryUri(String s) {
        try {
            return Optional.of(URI.create(s));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Removes at most one trailing slash, so joining the base with "/realms/" does not produce a
     * double slash.
     */
    private static String stripTrailingSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Resolve the OIDC client id from (in order): the
     * {@link #CLIENT_ID_PROPERTY} system property, the provider record's
     * top-level {@code clientId} column, then the per-provider
     * {@code externalInformation.clientId}. Falls back to
     * {@link #DEFAULT_CLIENT_ID}.
     */
    public static String resolveClientId(UserAuthenticationProviderInfo info) {
        // A system property overrides every record, so the client id can be changed without
        // touching provider data.
        String fromProperty = System.getProperty(CLIENT_ID_PROPERTY);
        if (fromProperty != null && !fromProperty.isBlank()) {
            return fromProperty;
        }
        // A null record skips both record lookups and goes straight to the default.
        if (info != null) {
            String topLevel = info.getClientId();
            if (topLevel != null && !topLevel.isBlank()) return topLevel;
        }
        if (info != null && info.getExternalInformation() != null) {
            String fromInfo = info.getExternalInformation().optString("clientId", null);
            if (fromInfo != null && !fromInfo.isBlank()) return fromInfo;
        }
        return DEFAULT_CLIENT_ID;
    }

    /**
     * Run a complete authorization-code + PKCE flow and return the resulting
     * tokens (access + id + refresh, when the provider issues one).
     */
    public TokenResult login() {
        logger.info("Starting OIDC login flow. issuer={}", metadata.getIssuer());
        // State, nonce and PKCE verifier are new for each call. The state goes to the receiver to
        // match the redirect, and the nonce is checked inside the ID token. The verifier's S256
        // challenge goes in the authorization request, while the verifier itself goes in the token
        // exchange.
        State state = new State();
        Nonce nonce = new Nonce();
        CodeVerifier pkce = new CodeVerifier();

        // A missing or unreadable resource reads as an empty string, so the page is empty rather
        // than the login failing.
        String successPage = readResource("/login-success.html");
        String failurePage = readResource("/login-failed.html");
        // Substitute the provider's real end_session_endpoint so users can log out.
        URI endSession = metadata.getEndSessionEndpointURI();
        // Every occurrence of the text logoutUrl in the success page is replaced; without an
        // end-session endpoint the placeholder stays as it is.
        if (endSession != null) {
            successPage = successPage.replaceAll("logoutUrl", endSession.toString());
        }

        // Try-with-resources closes the listener on every exit, including early failure returns
        // and caught exceptions.
        try (AuthorizationCodeReceiver receiver = new LocalHttpServerCodeReceiver(
                state.getValue(),
                successPage.getBytes(),
                failurePage.getBytes(),
                loginTimeout)) {
            // Published so that stop() can close the listener while waitForCode() is blocking.
            this.server = receiver;

            // The same redirect URI must appear in both the authorization request and the token
            // request, so it is taken from the receiver once.
            URI redirectUri = URI.create(receiver.getRedirectUri());
            AuthenticationRequest authRequest = new AuthenticationRequest.Builder(
                new ResponseType(ResponseType.Value.CODE),
                new Scope("openid", "profile", "email"),
                clientId,
                redirectUri)
                .endpointURI(metadata.getAuthorizationEndpointURI())
                .state(state)
                .nonce(nonce)
                .codeChallenge(pkce, CodeChallengeMethod.S256)
                .build();

            // Control passes to the user's browser here; the code comes back only through the
            // local listener.
            browser.browse(authRequest.toURI().toString());

            // A null code ends the flow as a failure without contacting the token endpoint.
            String code = receiver.waitForCode();
            if (code == null) {
                return TokenResult.failure();
            }

            TokenRequest tokenRequest = new TokenRequest(
                metadata.getTokenEndpointURI(),
                clientId,
                new AuthorizationCodeGrant(new AuthorizationCode(code), redirectUri, pkce));
            // Public-client exchange: the request carries the client id and the PKCE verifier, and
            // no client secret.
            HTTPResponse httpResponse = tokenRequest.toHTTPRequest().send();
            // The OIDC parser is used so that a success can be cast to OIDCTokenResponse below; an
            // error response is logged and returned as a failure.
            com.nimbusds.oauth2.sdk.TokenResponse parsed = OIDCTokenResponseParser.parse(httpResponse);
            if (!parsed.indicatesSuccess()) {
                logger.warn("OIDC token endpoint returned error: {}", parsed.toErrorResponse().getErrorObject());
                return TokenResult.failure();
            }

            OIDCTokens tokens = ((OIDCTokenResponse) parsed.toSuccessResponse()).getOIDCTokens();

            // A missing ID token is tolerated. A present one that fails validation throws
            // BadJOSEException or JOSEException, so the catch returns a failure instead of the
            // tokens.
            if (tokens.getIDToken() != null) {
                logger.debug("ID token received. header={}", tokens.getIDToken().getHeader());
                IDTokenClaimsSet claims = idTokenValidator.validate(tokens.getIDToken(), nonce);
                logger.info("ID token validated. sub={}", claims.getSubject());
            } else {
                logger.warn("Token endpoint returned no id_token; continuing with access token only");
            }

            return TokenResult.success(tokens);
        } catch (IOException | ParseException | BadJOSEException | JOSEException e) {
            logger.error("OIDC login failed", e);
            return TokenResult.failure();
        } finally {
            // Cleared on every exit, so a stop() after login() has finished has nothing to close.
            this.server = null;
        }
    }

    /** Closes the local redirect listener of a running login, if any. */
    public void stop() {
        // Copied to a local so the null check and the close act on the same reference, even if
        // login() clears the field in between.
        AuthorizationCodeReceiver myServer = this.server;
        if (myServer != null) {
            try {
                myServer.close();
            } catch (IOException e) {
                logger.error("Could not stop token receiver", e);
            }
        }
    }

    /** Open the provider's end-session page in the configured browser. */
    public void logout() {
        // Does nothing when discovery reported no end-session endpoint.
        URI endSession = metadata.getEndSessionEndpointURI();
        if (endSession != null) {
            browser.browse(endSession.toString());
        }
    }

    private String readResource(String path) {
        try (InputStream in = getClass().getResourceAsStream(path)) {
            // Bytes are decoded with the platform default charset; an absent resource yields an
            // empty string.
            return in == null ? "" : new String(in.readAllBytes());
        } catch (IOException e) {
            logger.error("Could not read resource {}", path, e);
            return "";
        }
    }

    /**
     * Outcome of an OIDC flow. Carries the full {@link OIDCTokens} so callers
     * can extract the access token, id token, and refresh token depending on
     * what they need.
     */
    public static final class TokenResult {
        /**
         * tokens is null exactly when success is false, and each accessor tests success first so
         * it never dereferences null.
         */
        private final boolean success;
        private final OIDCTokens tokens;

        private TokenResult(boolean success, OIDCTokens tokens) {
            this.success = success;
            this.tokens = tokens;
        }

        public static TokenResult success(OIDCTokens tokens) {
            return new TokenResult(true, tokens);
        }

        public static TokenResult failure() {
            return new TokenResult(false, null);
        }

        public boolean isValid() {
            return success;
        }

        /**
         * A failed result yields empty strings from every accessor rather than null.
         */
        public String accessToken() {
            return success ? tokens.getAccessToken().getValue() : "";
        }

        public String idToken() {
            // The ID token is returned in its serialized compact form.
            return (success && tokens.getIDToken() != null) ? tokens.getIDToken().serialize() : "";
        }

        public String refreshToken() {
            return (success && tokens.getRefreshToken() != null) ? tokens.getRefreshToken().getValue() : "";
        }
    }
}
