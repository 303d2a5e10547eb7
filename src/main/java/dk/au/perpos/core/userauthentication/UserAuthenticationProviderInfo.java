/*
 * Immutable description of an authentication provider: whether it can delegate login, extra
 * information parsed from a JSON string, and optional provider id, display name, issuer and client
 * id. The shorter constructors chain to the full one, defaulting those provider details to null
 * and the link offer flag to false.
 */
package dk.au.perpos.core.userauthentication;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserAuthenticationProviderInfo {
	public static final String AUTHURL = "authUrl";
	public static final String TOKENURL = "tokenUrl";
	public static final String LOGOUTURL = "logoutUrl";

	private final boolean canDelegateLogin;
	private final JSONObject externalInformation;

	private final String providerId;
	private final String displayName;
	private final String issuer;
	private final String clientId;
	private final boolean linkOfferEnabled;

	public UserAuthenticationProviderInfo(final boolean canDelegateLogin, final String externalInformation,
	                                      final String providerId, final String displayName,
	                                      final String issuer, final String clientId, final boolean linkOfferEnabled) {
		this.canDelegateLogin = canDelegateLogin;

		// Null or unparsable text both end as an empty JSONObject: on a parse failure the trace is
		// printed and the lambda returns null, which empties the Optional so orElse applies. For
		// example "{\"a\":1}" gives an object with key a, while "oops" gives {}.
		this.externalInformation = Optional.ofNullable(externalInformation).map((String ex) -> {
			try {
				return new JSONObject(ex);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			return null;
		}).orElse(new JSONObject());

		this.providerId = providerId;
		this.displayName = displayName;
		this.issuer = issuer;
		this.clientId = clientId;
		this.linkOfferEnabled = linkOfferEnabled;
	}

	public UserAuthenticationProviderInfo(final boolean canDelegateLogin, final String externalInformation,
	                                      final String providerId, final String displayName,
	                                      final String issuer, final String clientId) {
		this(canDelegateLogin, externalInformation, providerId, displayName, issuer, clientId, false);
	}

	/**
	 * Provider details stay null and link offers stay off.
	 */
	public UserAuthenticationProviderInfo(boolean canDelegateLogin, String externalInformation) {
		this(canDelegateLogin, externalInformation, null, null, null, null);
	}

	public boolean canDelegateLogin() {
		return this.canDelegateLogin;
	}

	/**
	 * Returns the stored object itself, so changes made by a caller are seen by every later
	 * reader.
	 */
	public JSONObject getExternalInformation() {
		return this.externalInformation;
	}

	public String getProviderId() {
		return this.providerId;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getIssuer() {
		return this.issuer;
	}

	public String getClientId() {
		return this.clientId;
	}

	public boolean isLinkOfferEnabled() {
		return this.linkOfferEnabled;
	}
}
