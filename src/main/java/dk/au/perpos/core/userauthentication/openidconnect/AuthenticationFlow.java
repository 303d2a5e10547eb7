package dk.au.perpos.core.userauthentication.openidconnect;

import com.google.common.base.Preconditions;

import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the Openid Connect Authentication Flow<br><br>
 * https://openid.net/specs/openid-connect-core-1_0.html
 */
@Deprecated(forRemoval = true, since = "phase-2a-round-A")
public class AuthenticationFlow {
    private static final SecureRandom secureRandom = new SecureRandom();
    private static final int DEFAULT_STATE_LENGTH_IN_BYTES = 32;
    private final String authUrl;
    private final String tokenUrl;
    private final String additionalQueryParameters;
    /**
     * Set only by newAuthorizationUrl, and null until then.
     */
    private String state;

    /**
     * Every builder value is required, so build() throws NullPointerException if any was never
     * set.
     */
    private AuthenticationFlow(Builder builder) {
        this.authUrl = Preconditions.checkNotNull(builder.authUrl);
        this.tokenUrl = Preconditions.checkNotNull(builder.tokenUrl);
        this.additionalQueryParameters = Preconditions.checkNotNull(builder.additionalQueryParameters);
    }

    /**
     * To start an OpenID connect Authentication Flow, a user needs to be redirected to the Authentication URI which in return redirects the user back (with information on the Authorization Code) to the Redirect URI<br><br>
     * <i>Example http://redirect_uri?code=AUTHORIZATION_CODE&state=STATE<i><br><br>
     * This method creates the Authentication URI in accordance with the OpenIDC specs<br><br>
     *
     * @param redirectUri Integrating applications supply a Redirect URI that is used to redirect back any authorization code or error to the integrating application.
     * @return the URI
     */
    public String newAuthorizationUrl(String redirectUri) {
        // Each call generates and stores a new state, replacing any earlier one. getState returns
        // the state sent in the latest URL.
        this.state = newState();
        // additionalQueryParameters is either empty or already starts with '&', so it can be
        // appended as is.
        return this.authUrl +
                "?" +
                "state=" +
                URLEncoder.encode(this.state, StandardCharsets.UTF_8) +
                "&scope=openid" +
                "&client_id=example-client" +
                "&redirect_uri=" + redirectUri +
                "&response_type=code" +
                this.additionalQueryParameters;
    }

    /**
     * This method requests the Token Endpoint to get an Access Token from the authentication flow which in this case will be the Authorization Code. The Access Token is used with the methods of the WebService class.
     *
     * @param code        Received from the Redirect URI.
     * @param redirectUri Used for OpenIDC implementations to determine whether or not the token request should be verified by the Token Endpoint.
     * @return the Access Token Information.
     */
    public TokenResponse requestToken(String code, String redirectUri) {
        // Without a code, or with no token endpoint configured, no request is made and the
        // no-argument TokenResponse is returned. A failed request or parse instead yields a
        // TokenResponse with an empty token.
        if (code != null && !this.tokenUrl.isEmpty()) {
            String tokenRequestBody = "grant_type=authorization_code" +
                    "&code=" + code +
                    "&redirect_uri=" + redirectUri +
                    "&client_id=example-client";

            try {
                String body = Client.post(this.tokenUrl, tokenRequestBody);
                JSONObject tokenJson = new JSONObject(body);

                // getString throws JSONException when access_token is missing, which lands in the
                // catch below.
                return Optional.ofNullable(tokenJson.getString("access_token")).map(TokenResponse::new).orElse(new TokenResponse(""));
            } catch (ClientException | JSONException clientException) {
                clientException.printStackTrace();
                return new TokenResponse("");
            }
        }
        return new TokenResponse();
    }

    public String newState() {
        // 32 random bytes encode to a 44-character Base64 string.
        byte[] bytes = new byte[DEFAULT_STATE_LENGTH_IN_BYTES];
        secureRandom.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    public String getState() {
        return state;
    }

    public static class Builder {
        private String authUrl;
        private String tokenUrl;
        private String additionalQueryParameters;

        public AuthenticationFlow build() {
            return new AuthenticationFlow(this);
        }

        public Builder withAuthUrl(String authUrl) {
            this.authUrl = authUrl;
            return this;
        }

        public Builder withTokenUrl(String tokenUrl) {
            this.tokenUrl = tokenUrl;
            return this;
        }

        public Builder withAdditionalQueryParameters(String[] additionalQueryParameters) {
            // A null or empty array gives an empty string. Otherwise {"a=1","b=2"} becomes
            // "&a=1&b=2", ready to append to the query.
            this.additionalQueryParameters = (additionalQueryParameters != null && additionalQueryParameters.length > 0) ? ("&" + String.join("&", additionalQueryParameters)) : "";
            return this;
        }
    }
}
