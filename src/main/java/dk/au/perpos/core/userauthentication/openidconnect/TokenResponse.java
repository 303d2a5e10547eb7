/*
 * Decodes a JWT's payload once at construction and reads the username from its CuraLoginId claim,
 * remembering whether that worked; the getters only report the stored outcome.
 */
package dk.au.perpos.core.userauthentication.openidconnect;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a raw access token from the server-side login. Validation is reduced
 * to a decodable payload + the {@code CuraLoginId} claim; the signature is
 * not verified.
 *
 * @deprecated replaced by {@link OidcLoginHelper}, which validates the ID
 *             token signature against the provider's JWKS and returns a
 *             refresh token.
 */
@Deprecated(forRemoval = true, since = "phase-2a-round-A")
public class TokenResponse {

    private final String token;
    private String username;
    private boolean isValid;

    public TokenResponse() {
        this("");
    }

    public TokenResponse(String token) {
        this.token = token;

        try {
            // The payload is Base64url-decoded by hand and parsed as JSON. A token that cannot be
            // decoded, or whose payload lacks a CuraLoginId string, leaves isValid false and
            // username null.
            String payload = JWT.decode(token).getPayload();
            payload = new String(Base64.getUrlDecoder().decode(payload));

            JSONObject payloadJson = new JSONObject(payload);
            username = payloadJson.getString("CuraLoginId");
            isValid = true;
        } catch (JWTDecodeException | JSONException e) {
            isValid = false;
        }
    }

    public boolean isValid() {
        return isValid;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }
}
