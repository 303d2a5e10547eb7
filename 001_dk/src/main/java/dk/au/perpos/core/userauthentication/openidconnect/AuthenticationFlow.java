package dk.au.perpos.core.userauthentication.openidconnect;

import com.google.common.base.Preconditions;

import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code AuthenticationFlow} class is used to start the authentication flow on the OpenID Connect provider and then exchange the authorization code for
 * an access token.
 * 
 *<p>
 * This class should only be used in interaction with an {@link AuthorizationCodeReceiver}. First create a new AuthenticationFlow using its Builder. Next use
 * the newAuthorizationUrl-function to open your browser to the authentication provider. After the user has validated themselves, the receiver will get an
 * authorization code, which can finally be exchanged for an access token by using the requestToken-function.
 * </p>
 *
 * @see dk.au.perpos.core.userauthentication.openidconnect.LocalHttpServerCodeReceiver
 */
@Deprecated(forRemoval = true, since = "phase-2a-round-A")
public class AuthenticationFlow
{

	static final String CLIENT_ID = "cura-plan";

	/**
	 * Shared by all flows; only newState() draws from it.
	 */
	private final static SecureRandom secureRandom = new SecureRandom();
	/**
	 * 32 random bytes encode to 43 URL-safe Base64 characters without padding, so the state can go
	 * into a query string unescaped.
	 */
	private final static int DEFAULT_STATE_LENGTH_IN_BYTES = 32;
	
	private final String authUrl;
	private final String tokenUrl;
	private final String additionalQueryParameters;
	private String state;

	private AuthenticationFlow(final Builder builder)
	{
		super();
		// Every builder field stays null unless its with* method was called, so build() throws
		// NullPointerException otherwise. withAdditionalQueryParameters must be called even with
		// no parameters.
		this.authUrl = Preconditions.checkNotNull(builder.authUrl);
		this.tokenUrl = Preconditions.checkNotNull(builder.tokenUrl);
		this.additionalQueryParameters = Preconditions.checkNotNull(builder.additionalQueryParameters);
		// The state is fixed for the life of the flow. newState() returns a fresh value but does
		// not replace this one.
		this.state = newState();
	}

	/**
	 * Creates the authentication request URL based on the endpoint to authenticate, client id as well as redirect URI.
	 * <p>
	 * The request is to authenticate the user using an authorization code flow. The state generated when the flow was created is included.
	 * </p>
	 *
	 * @param redirectUri the server to which the provider should send the authorization code as part of the request, e.g., localhost
	 * @return the created URL to allow the user to access the authentication page
	 */
	public String newAuthorizationUrl(final String redirectUri)
	{
		// additionalQueryParameters is either empty or already starts with "&", so it is appended
		// as is.
		return authUrl + "?state=" + state + "&scope=openid&client_id=" + CLIENT_ID + "&redirect_uri=" + redirectUri + "&response_type=code"
				+ additionalQueryParameters;
	}
	
	/**
	 * Requests an access token using the authorization code received from the provider.
	 * 
	 * @param code the authorization code received from the provider after a successful login. An empty {@link TokenResponse} is returned if {@code code} is
	 *             {@code null} or no token URL is configured.
	 * @param redirectUri the requested server i.e., the server passed on when calling {@link #newAuthorizationUrl newAuthUrl}
	 * @return the response received from the provider containing the access token and, if present, the id token. A {@link TokenResponse} with an empty
	 *         access token is returned if the request or the parsing of the response fails.
	 */
	public TokenResponse requestToken(final String code, final String redirectUri)
	{
		// A null code or empty token URL returns the no-argument TokenResponse without any
		// request. This differs from the empty-string form returned on failure below.
		if (code != null && !tokenUrl.isEmpty())
		{
			// The OAuth token request must repeat the redirect_uri sent in the authorization
			// request.
			final String tokenRequestBody = "grant_type=authorization_code" + "&code=" + code + "&redirect_uri=" + redirectUri + "&client_id=" + CLIENT_ID;
			
			try
			{
				final String responseBody = Client.post(tokenUrl, tokenRequestBody);
				final JSONObject tokenJson = new JSONObject(responseBody);
				// access_token is required; if it is absent, getString throws a JSONException,
				// which is caught below. id_token is optional and defaults to "".
				return new TokenResponse(tokenJson.getString("access_token"), tokenJson.optString("id_token", ""));
			}
			catch (ClientException | JSONException clientException)
			{
				clientException.printStackTrace();
			}

			// Reached only when the post or the JSON parsing failed.
			return new TokenResponse("");
		}
		
		return new TokenResponse();
	}
	
	public String newState()
	{
		final byte[] stateBytes = new byte[DEFAULT_STATE_LENGTH_IN_BYTES];
		secureRandom.nextBytes(stateBytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes);
	}
	
	public String getState()
	{
		return state;
	}

	/**
	 * Builder object for the creation of {@code AuthenticationFlow} objects.
	 */
	public static class Builder
	{

		private String authUrl;
		private String tokenUrl;
		private String additionalQueryParameters;

		public AuthenticationFlow build()
		{
			return new AuthenticationFlow(this);
		}



		public Builder withAuthUrl(final String authUrl)
		{
			this.authUrl = authUrl;
			return this;
		}

		public Builder withTokenUrl(final String tokenUrl)
		{
			this.tokenUrl = tokenUrl;
			return this;
		}

		public Builder withAdditionalQueryParameters(final String[] additionalQueryParameters)
		{
			// Null or empty gives "". For example, {"a=1","b=2"} gives "&a=1&b=2".
			this.additionalQueryParameters = (additionalQueryParameters != null && additionalQueryParameters.length > 0)
						? "&" + String.join("&", additionalQueryParameters) : "";
			return this;
		}

	}
}
