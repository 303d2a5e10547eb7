/*
 * Stand-in for an OpenID Connect identity provider (sign-in service such as Keycloak or Entra ID).
 * NOT a real identity provider: there is no login page; /authorize signs in at once the one user
 * named in its settings and redirects back with a code. It serves discovery, JWKS, authorize,
 * token (authorization_code with PKCE, refresh_token), userinfo and end-session, and signs ID
 * tokens (RS256) with its own RSA key, made at start unless the setting "key" names a JWK file
 * (written there when missing). Listens on 127.0.0.1 only.
 *
 * Start: java -cp <classpath> stubs.oidc.OidcStub [stubs/oidc.properties]
 * Settings: port (5004), issuer (default http://127.0.0.1:<port>), clients (comma list of allowed
 * client ids; empty = any), user.sub, user.name, user.email, user.preferred_username,
 * tokenLifetime (seconds, 3600), key (JWK file).
 */
package stubs.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StubHttp;

/**
 * authorize stores a Grant under a random code. token removes that code, so it works once, and
 * checks the client, the redirect_uri, a five-minute age and PKCE. It then stores the grant under
 * a fresh refresh token and returns an access token and an ID token, both signed by sign. userinfo
 * checks such tokens against the same key. The key is fixed in the constructor and the issuer in
 * start, so start must run before handle.
 */
public class OidcStub {

    /** What an issued code stands for until it is exchanged (once). */
    record Grant(String clientId, String redirectUri, String nonce, String challenge, String challengeMethod, String scope, long time) {
    }

    private final Properties settings;
    private final RSAKey key;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String issuer;

    public OidcStub(Properties settings) throws IOException, JOSEException, java.text.ParseException {
        this.settings = settings;
        String keyFile = settings.getProperty("key");
        if (keyFile != null && Files.exists(Path.of(keyFile))) {
            key = RSAKey.parse(Files.readString(Path.of(keyFile)));
        } else {
            key = new RSAKeyGenerator(2048).keyUse(KeyUse.SIGNATURE).keyIDFromThumbprint(true).generate();
            if (keyFile != null) {
                Files.writeString(Path.of(keyFile), key.toJSONString());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties p = StubHttp.settings(args.length > 0 ? args[0] : null);
        OidcStub stub = new OidcStub(p);
        stub.start(Integer.parseInt(p.getProperty("port", "5004")));
        System.out.println("OIDC stand-in, issuer " + stub.getIssuer() + " user " + p.getProperty("user.sub", "stub-user"));
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = StubHttp.create(port, settings);
        issuer = settings.getProperty("issuer", "http://127.0.0.1:" + server.getAddress().getPort()).replaceAll("/+$", "");
        String prefix = java.net.URI.create(issuer).getPath();
        server.createContext(prefix.isEmpty() ? "/" : prefix, this::handle);
        server.start();
        return server;
    }

    public String getIssuer() {
        return issuer;
    }

    private String random() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private boolean clientAllowed(String clientId) {
        String clients = settings.getProperty("clients", "");
        return clientId != null && !clientId.isEmpty()
                && (clients.isBlank() || Arrays.stream(clients.split(",")).map(String::trim).anyMatch(clientId::equals));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(java.net.URI.create(issuer).getPath().length());
        try {
            switch (path) {
                case "/.well-known/openid-configuration" -> StubHttp.json(ex, 200, new JSONObject()
                        .put("issuer", issuer)
                        .put("authorization_endpoint", issuer + "/authorize")
                        .put("token_endpoint", issuer + "/token")
                        .put("userinfo_endpoint", issuer + "/userinfo")
                        .put("jwks_uri", issuer + "/jwks")
                        .put("end_session_endpoint", issuer + "/logout")
                        .put("response_types_supported", new JSONArray().put("code"))
                        .put("grant_types_supported", new JSONArray().put("authorization_code").put("refresh_token"))
                        .put("subject_types_supported", new JSONArray().put("public"))
                        .put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"))
                        .put("code_challenge_methods_supported", new JSONArray().put("S256").put("plain"))
                        .put("scopes_supported", new JSONArray().put("openid").put("profile").put("email"))
                        .put("token_endpoint_auth_methods_supported", new JSONArray().put("none").put("client_secret_basic").put("client_secret_post")));
                case "/jwks" -> StubHttp.send(ex, 200, "application/json", new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8));
                case "/authorize" -> authorize(ex);
                case "/token" -> token(ex);
                case "/userinfo" -> userinfo(ex);
                // The end-session endpoint ignores post_logout_redirect_uri and id_token_hint. A
                // provider that follows OpenID Connect RP-Initiated Logout redirects to a valid
                // post_logout_redirect_uri.
                case "/logout" -> StubHttp.send(ex, 200, "text/html; charset=utf-8", "<html><body>Signed out (OIDC stand-in).</body></html>".getBytes(StandardCharsets.UTF_8));
                default -> StubHttp.json(ex, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (JOSEException e) {
            StubHttp.json(ex, 500, new JSONObject().put("error", "server_error").put("error_description", e.getMessage()));
        }
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = StubHttp.query(ex);
        String clientId = StubHttp.first(q, "client_id");
        String redirectUri = StubHttp.first(q, "redirect_uri");
        String state = StubHttp.first(q, "state");
        // The redirect_uri is only checked for presence, never against a registered list. A real
        // provider accepts only the redirect URIs registered for the client.
        if (redirectUri == null || !clientAllowed(clientId)) {
            StubHttp.send(ex, 400, "text/plain; charset=utf-8", ("invalid client_id or redirect_uri").getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        String scope = String.valueOf(StubHttp.first(q, "scope"));
        if (!"code".equals(StubHttp.first(q, "response_type"))) {
            location.append("error=unsupported_response_type");
        } else if (!Arrays.asList(scope.split(" ")).contains("openid")) {
            location.append("error=invalid_scope");
        } else {
            String code = random();
            codes.put(code, new Grant(clientId, redirectUri, StubHttp.first(q, "nonce"), StubHttp.first(q, "code_challenge"),
                    StubHttp.first(q, "code_challenge_method"), scope, System.currentTimeMillis()));
            location.append("code=").append(code);
        }
        if (state != null) {
            location.append("&state=").append(URLEncoder.encode(state, StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Location", location.toString());
        StubHttp.send(ex, 302, "text/plain", new byte[0]);
    }

    private static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void token(HttpExchange ex) throws IOException, JOSEException {
        Map<String, List<String>> form = StubHttp.params(StubHttp.body(ex));
        String clientId = StubHttp.first(form, "client_id");
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        // No client secret is ever checked, so any secret or none passes. A real provider
        // authenticates confidential clients at the token endpoint.
        if (clientId == null && basic != null && basic.startsWith("Basic ")) {
            String user = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8);
            clientId = java.net.URLDecoder.decode(user.split(":", 2)[0], StandardCharsets.UTF_8);
        }
        String grantType = String.valueOf(StubHttp.first(form, "grant_type"));
        Grant grant;
        if (grantType.equals("authorization_code")) {
            grant = codes.remove(String.valueOf(StubHttp.first(form, "code")));
            long lifetime = 5 * 60 * 1000;
            if (grant == null || System.currentTimeMillis() - grant.time() > lifetime || !grant.clientId().equals(clientId)
                    || !grant.redirectUri().equals(StubHttp.first(form, "redirect_uri"))) {
                tokenError(ex, "invalid_grant", "unknown, used or expired code, or another client or redirect_uri");
                return;
            }
            if (grant.challenge() != null) {
                String verifier = StubHttp.first(form, "code_verifier");
                String expected = verifier == null ? null : "plain".equals(grant.challengeMethod()) ? verifier : s256(verifier);
                if (!grant.challenge().equals(expected)) {
                    tokenError(ex, "invalid_grant", "PKCE verification failed");
                    return;
                }
            }
        } else if (grantType.equals("refresh_token")) {
            grant = refreshTokens.get(String.valueOf(StubHttp.first(form, "refresh_token")));
            if (grant == null || !grant.clientId().equals(clientId)) {
                tokenError(ex, "invalid_grant", "unknown refresh token");
                return;
            }
            grant = new Grant(grant.clientId(), grant.redirectUri(), null, null, null, grant.scope(), grant.time());
        } else {
            tokenError(ex, "unsupported_grant_type", grantType);
            return;
        }
        int lifetime = Integer.parseInt(settings.getProperty("tokenLifetime", "3600"));
        String refresh = random();
        refreshTokens.put(refresh, grant);
        StubHttp.json(ex, 200, new JSONObject()
                .put("access_token", sign(claims(grant.clientId(), lifetime).claim("scope", grant.scope()).claim("typ", "Bearer").build()))
                .put("token_type", "Bearer")
                .put("expires_in", lifetime)
                .put("refresh_token", refresh)
                .put("scope", grant.scope())
                .put("id_token", sign(idToken(grant.clientId(), grant.nonce(), lifetime))));
    }

    private void tokenError(HttpExchange ex, String error, String description) throws IOException {
        StubHttp.json(ex, 400, new JSONObject().put("error", error).put("error_description", description));
    }

    private JWTClaimsSet.Builder claims(String audience, int lifetime) {
        long now = System.currentTimeMillis();
        return new JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(settings.getProperty("user.sub", "stub-user"))
                .audience(audience)
                .issueTime(new Date(now))
                .expirationTime(new Date(now + lifetime * 1000L))
                .jwtID(random());
    }

    /** The ID token for the user named in the settings, for one client. */
    public JWTClaimsSet idToken(String clientId, String nonce, int lifetime) {
        JWTClaimsSet.Builder b = claims(clientId, lifetime).claim("auth_time", System.currentTimeMillis() / 1000);
        if (nonce != null) {
            b.claim("nonce", nonce);
        }
        // These claims are added whatever scope was granted, here and in userinfo. In OpenID
        // Connect, the profile and email scopes decide which of these claims are released.
        for (String c : List.of("name", "email", "preferred_username", "given_name", "family_name")) {
            String v = settings.getProperty("user." + c);
            if (v != null) {
                b.claim(c, v);
            }
        }
        return b.build();
    }

    public String sign(JWTClaimsSet claims) throws JOSEException {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    private void userinfo(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        try {
            SignedJWT jwt = SignedJWT.parse(auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
            if (!jwt.verify(new com.nimbusds.jose.crypto.RSASSAVerifier(key.toRSAPublicKey()))
                    || jwt.getJWTClaimsSet().getExpirationTime().before(new Date())) {
                throw new JOSEException("invalid token");
            }
            JSONObject info = new JSONObject(idToken(null, null, 0).toJSONObject());
            for (String c : List.of("iss", "aud", "iat", "exp", "jti", "auth_time")) {
                info.remove(c);
            }
            StubHttp.json(ex, 200, info);
        } catch (java.text.ParseException | JOSEException e) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            StubHttp.json(ex, 401, new JSONObject().put("error", "invalid_token"));
        }
    }
}
