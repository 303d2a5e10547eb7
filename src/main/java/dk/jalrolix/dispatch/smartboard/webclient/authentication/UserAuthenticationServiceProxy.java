/*
 * Forwards user, service-key, login and identity-provider calls as HTTP requests to the
 * "/authentication" endpoints of a fixed host. Most methods first check the online flag and return
 * null or do nothing while offline. Failures are logged and turned into null, false or a fallback
 * value rather than thrown, except a 400 answer to updateUser. Login, token exchange and group
 * selection all read their answer through getLoginResult into a user and token pair. selectRgroups
 * then stores the new token where later authenticated calls read it.
 */
package dk.jalrolix.dispatch.smartboard.webclient.authentication;

import dk.jalrolix.dispatch.web.WebClient;
import dk.au.perpos.core.userauthentication.AuthenticationException;
import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.AuthenticationTokenSerializer;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.ServiceKey;
import dk.au.perpos.core.userauthentication.ServiceKeySerializer;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationProvider;
import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.UserSerializer;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class acts as proxy to a user authentication service.
 */
public class UserAuthenticationServiceProxy extends UserAuthenticationServiceUnimplemented implements UserAuthenticationService, WebClient {
	/**
	 * Every call except login, token exchange and provider info sends the authentication token.
	 * That token is read from the system property named by AuthenticationTokenUtil.getHeaderName().
	 */
	private final Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Set once at construction; setOnline takes a host argument but does not change this one.
	 */
	private final String host;
	/**
	 * False until setOnline is called; guarded methods return null or do nothing while it is
	 * false.
	 */
	private boolean online;
	
	public UserAuthenticationServiceProxy(String host) {
		this.host = host;
	}
	
	public String getTenantId() {
		// Always null here.
		return null;
	}
	
	@Override
	public void setOnline(String host, boolean online) {
		this.online = online;
	}

	@Override
	public void deactivate() {
	}

	// Returns null if problems
	@Override
	public List<User> getUsers() {
		// Offline and failure both give null, so a caller cannot tell them apart.
		if (!online)
			return null;
		
		try {
			log.info("getUsers");
			
			String json = Client.getAuth(host + "/authentication/user");
			// A ParseException from the serializer also ends in null.
			return UserSerializer.getUsers(new JSONObject(json));
		} catch (ClientException e) {
			log.log(Level.WARNING, "Error in getUsers", e);
			return null;
		} catch (JSONException e) {
			log.log(Level.WARNING, "Error in getUsers", e);
			return null;
		} catch (ParseException e) {
			log.log(Level.WARNING, "Error in getUsers", e);
			return null;
		} 
	}

	@Override
	public User getUser(String id) {
		if (!online)
			return null;
		
		try {
			log.info("getUser");
			// The id is form-encoded for use as a path segment, so "a b" becomes "a+b".
			String urlId = URLEncoder.encode(id, "UTF-8");
			String json = Client.getAuth(host + "/authentication/user/" + urlId);
			return UserSerializer.getUser(new JSONObject(json));
		} catch (ClientException e) {
			// A 400 answer is taken to mean the user is unknown and is logged at INFO; any other
			// code is logged as a warning. Both end in null.
			if (e.getResponseCode() == 400) 
				log.log(Level.INFO, "User " + id + " do not exists");
			else
				log.log(Level.WARNING, "Error in getUser", e);
		} catch (JSONException e) {
			log.log(Level.WARNING, "Error in getUser", e);
		} catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in getUser", e);
		} 
		
		return null;
	}

	@Override
	public User getUserFromExternalSystemId(String id) {
		if (!online)
			return null;
		
		try {
			log.info("getUserFromExternalSystemId");
			String urlId = URLEncoder.encode(id, "UTF-8");
			String json = Client.getAuth(host + "/authentication/externalsystemid/" + urlId);
			return UserSerializer.getUser(new JSONObject(json));
		} catch (ClientException e) {
			// Only the message is logged here, without the stack trace.
			log.log(Level.WARNING, "Error in getUserFromExternalSystemId: " + id + " <" + e.getMessage() + ">");
		} catch (JSONException e) {
			log.log(Level.WARNING, "Error in getUserFromExternalSystemId: " + id, e);
		} catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in getUserFromExternalSystemId: " + id, e);
		} 
		return null;
	}

	@Override
	public void createUser(String userId, String password, String externalSystemId, User.Role role) {
		if (!online)
			return;
		
		try {
			log.info("createUser");
			StringBuffer data = new StringBuffer();
			// Builds a query string that starts with "?", with every name and value form-encoded.
			// For user "ann" with role ADMIN this gives
			// "?userid=ann&password=…&externalsystemid=…&role=ADMIN", and the role is sent as its
			// enum name.
			data.append("?" + URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(userId, "UTF-8"));
			data.append("&");
			data.append(URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8"));
			data.append("&");
			data.append(URLEncoder.encode("externalsystemid", "UTF-8") + "=" + URLEncoder.encode(externalSystemId, "UTF-8"));
			data.append("&");
			data.append(URLEncoder.encode("role", "UTF-8") + "=" + URLEncoder.encode(role.name(), "UTF-8"));
			Client.postAuth(host + "/authentication/user/new", data.toString());
		} catch (ClientException e) {
			// Failures are only logged; the caller is not told whether the user was created.
			log.log(Level.WARNING, "Error in createUser", e);
		} catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in createUser", e);
		} 
	}

	@Override
	public void updateUser(User user) {
		if (!online)
			return;
		
		try {
			log.info("updateUser");
			String urlId = URLEncoder.encode(user.getId(), "UTF-8");
			// The PUT body is the user serialized to JSON.
			Client.putAuth(host + "/authentication/user/" + urlId, UserSerializer.getUserAsJSON(user).toString());
		} catch (ClientException e) {
			// Only a 400 answer is rethrown, as AuthenticationException. Other failures are logged
			// and swallowed.
			if (e.getResponseCode() == 400) {
				log.log(Level.WARNING, "Error in updateUser");
				throw new AuthenticationException("Could not update user.", e);
			} else {
				log.log(Level.WARNING, "Error in updateUser", e);
			}
		} catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in updateUser", e);
		} catch (JSONException e) {
			log.log(Level.WARNING, "Error in updateUser", e);
		}
	}
	
	@Override
	public ServiceKey getServiceKey(String id) {
		if (!online)
			return null;
		
		try {
			log.info("getServiceKey");
			String urlId = URLEncoder.encode(id, "UTF-8");
			String json = Client.getAuth(host + "/authentication/servicekey/" + urlId);
			return ServiceKeySerializer.getServiceKey(new JSONObject(json));
		} catch (ClientException e) {
			log.log(Level.WARNING, "Error in getServiceKey", e);
		} catch (JSONException e) {
			log.log(Level.WARNING, "Error in getServiceKey", e);
		} catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in getServiceKey", e);
		} 
		
		return null;
	}
	
	@Override
	public UserAuthenticationProviderInfo getUserAuthenticationProviderInfo() {
		try {
			log.info("getUserAuthenticationProviderInfo");
			
			// An unauthenticated get with no online check, so this works before anyone has logged
			// in.
			String info = Client.get(host + "/authentication/info");
			JSONObject json = new JSONObject(info);
			
			// canDelegateLogin and externalInformation are required, and a missing one leads to
			// the JSONException fallback below. The other fields default to null, or false for
			// linkOfferEnabled.
			return new UserAuthenticationProviderInfo(json.getBoolean("canDelegateLogin"), json.getJSONObject("externalInformation").toString(),
					json.optString("providerId", null), json.optString("displayName", null), json.optString("issuer", null),
					json.optString("clientId", null), json.optBoolean("linkOfferEnabled", false));
		} catch (ClientException e) {
			log.log(Level.WARNING,  "Error in getUserAuthenticationProviderInfo: <" + e.getMessage() + ">");
			// 404, 403 and 400 mean the provider cannot delegate login; any other code gives null.
			if (e.getResponseCode() == 404 || e.getResponseCode() == 403 || e.getResponseCode() == 400)
				return new UserAuthenticationProviderInfo(false, null);
			else 
				return null;
		} catch (JSONException e) {
			log.log(Level.WARNING, "Error in getUserAuthenticationProviderInfo: <" + e.getMessage() + ">");
			return new UserAuthenticationProviderInfo(false, null);
		}
	}
	
	/**
	 * Returns false only when offline or when the server answers 403. Success, any other error
	 * code and an unparsable answer all give true.
	 */
	public Boolean loginStatus() {
		if (!online)
			return false;
		
		try {
			log.info("getServiceKey");
			String json = Client.getAuth(host + "/authentication/servicekey/checkrequest");
			// The answer is parsed only to check that it is a service key; the key itself is
			// discarded.
			ServiceKeySerializer.getServiceKey(new JSONObject(json));
			return Boolean.valueOf(true);
		} catch (ClientException e) {
			if (e.getResponseCode() == 403) {
				log.log(Level.WARNING, "Error in getServiceKey", e);
				return Boolean.valueOf(false);
			} else {
				log.log(Level.WARNING, "Error in getServiceKey", e);
			}
		} catch (JSONException e) {
			log.log(Level.WARNING, "Error in getServiceKey", e);
		}
		return Boolean.valueOf(true);
	}
	
	@Override
	public Pair<User, String> loginUser(String userId, String password) {
		try {
			log.info("loginUser");
			StringBuffer data = new StringBuffer();
			data.append("?" + URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(userId, "UTF-8"));
			data.append("&");
			data.append(URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8"));
			
			// Uses post without the token, since the user has no session yet.
			String result = Client.post(host + "/authentication/login", data.toString());
			JSONObject jsonResult = new JSONObject(result);
			
			// Null when the answer carries a token but no user.
			return getLoginResult(jsonResult);
		} catch (ClientException e) {
			log.log(Level.WARNING, "Error in loginUser", e);
		} catch (JSONException e) {
			log.log(Level.WARNING, "Error in loginUser", e);
		} catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in loginUser", e);
		}
		
		return null;
	}
	
	/**
	 * Exchanges an ID token issued by the identity provider for a server session, answered in the
	 * same form as a login. Null when the server refuses the token.
	 */
	@Override
	public Pair<User, String> exchangeOidcToken(String providerId, String idToken) {
		try {
			log.info("exchangeOidcToken");
			StringBuffer data = new StringBuffer();
			data.append("?" + URLEncoder.encode("providerid", "UTF-8") + "=" + URLEncoder.encode(providerId, "UTF-8"));
			data.append("&");
			data.append(URLEncoder.encode("idtoken", "UTF-8") + "=" + URLEncoder.encode(idToken, "UTF-8"));

			String result = Client.post(host + "/authentication/auth/exchange", data.toString());
			// Reads the answer the same way as loginUser, so a token without a user also gives
			// null.
			return getLoginResult(new JSONObject(result));
		} catch (ClientException | JSONException | UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in exchangeOidcToken", e);
		}
		return null;
	}

	/**
	 * Links the logged-in user to the identity the ID token names, at the given provider.
	 */
	@Override
	public LinkOutcome linkUserToIdp(String providerId, String idToken) {
		try {
			log.info("linkUserToIdp");
			StringBuffer data = new StringBuffer();
			data.append("?" + URLEncoder.encode("providerid", "UTF-8") + "=" + URLEncoder.encode(providerId, "UTF-8"));
			data.append("&");
			data.append(URLEncoder.encode("idtoken", "UTF-8") + "=" + URLEncoder.encode(idToken, "UTF-8"));

			// Unlike login and exchange, this request carries the current token.
			String result = Client.postAuth(host + "/authentication/auth/link", data.toString());
			// "linked" true gives LINKED; false or a missing field gives INVALID_TOKEN.
			return new JSONObject(result).optBoolean("linked") ? LinkOutcome.LINKED : LinkOutcome.INVALID_TOKEN;
		} catch (ClientException e) {
			log.log(Level.WARNING, "Error in linkUserToIdp", e);
			// The server names the refusal in its error text, e.g. {"error":"link_collision"}.
			String message = String.valueOf(e.getMessage());
			if (e.getResponseCode() == 400) {
				// Each outcome is matched by its lowercased name in quotes, so a constant
				// LINK_COLLISION matches "link_collision". The first match in declaration order
				// wins.
				for (LinkOutcome outcome : LinkOutcome.values()) {
					if (message.contains("\"" + outcome.name().toLowerCase() + "\"")) {
						return outcome;
					}
				}
			}
			// A 400 with no matching name, or any other response code, is reported as
			// NETWORK_ERROR.
			return LinkOutcome.NETWORK_ERROR;
		} catch (JSONException | UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in linkUserToIdp", e);
			// Parse and encoding errors are also reported as NETWORK_ERROR.
			return LinkOutcome.NETWORK_ERROR;
		}
	}

	/**
	 * Asks the server for a token that carries the chosen resource groups, and uses it from then
	 * on. False when no fresh token came back.
	 */
	@Override
	public boolean selectRgroups(Set<String> rgroupIds) {
		try {
			log.info("selectRgroups");
			// Joined with commas in the set's iteration order, so {"a","b"} may give "a,b" or
			// "b,a". A null or empty set gives an empty string.
			String rgroups = rgroupIds != null ? String.join(",", rgroupIds) : "";
			// The server reads a missing parameter as no groups; a form field cannot be empty.
			String data = rgroups.isEmpty() ? "" : "?" + URLEncoder.encode("rgroups", "UTF-8") + "=" + URLEncoder.encode(rgroups, "UTF-8");

			String result = Client.postAuth(host + "/authentication/auth/select-rgroups", data);
			Pair<User, String> p = getLoginResult(new JSONObject(result));
			if (p == null) {
				return false;
			}
			// System properties are shared across the JVM, so every later authenticated call on
			// any thread uses this new token.
			System.setProperty(AuthenticationTokenUtil.getHeaderName(), p.getSecond());
			return true;
		} catch (ClientException | JSONException | UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in selectRgroups", e);
		}
		return false;
	}

	private Pair<User, String> getLoginResult(JSONObject jsonResult) throws JSONException {
		// The token is read before the user check, so a missing token throws a JSONException that
		// callers turn into null or false. A token without a user still gives null.
		String token = jsonResult.getString(AuthenticationTokenUtil.getHeaderName());
		if (jsonResult.has("user") == false) {
			return null;
		}
		return new Pair<User, String>(UserSerializer.getUser(jsonResult.getJSONObject("user")), token);
	}

	@Override
	public AuthenticationToken logoutUser(String serviceKeyId) {
		if (!online)
			return null;
		
		try {
			log.info("logoutUser");
			StringBuffer data = new StringBuffer();
			// Sends only the service key id; the session to end is chosen by the header token.
			data.append("?" + URLEncoder.encode("servicekeyid", "UTF-8") + "=" + URLEncoder.encode(serviceKeyId, "UTF-8"));
			
			// The server ends the session whose token the header carries. The caller gets back the
			// token as the server returns it.
			String result = Client.postAuth(host + "/authentication/logout", data.toString());
			// A response that is not a valid token raises a JSONException, so the method returns
			// null.
			AuthenticationToken serviceKey = AuthenticationTokenSerializer.getAuthenticationToken(new JSONObject(result));
			
			return serviceKey;
		} catch (ClientException e) {
			log.log(Level.WARNING, "Error in logoutUser", e);
		} catch (JSONException e) {
			log.log(Level.WARNING, "Error in logoutUser", e);
		} catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in logoutUser", e);
		}
		
		return null;
	}
	
	@Override
	public void deleteUser(String id) {
		if (!online)
			return;
		
		try {
			log.info("getUser");
			String urlId = URLEncoder.encode(id, "UTF-8");
			// Failures are only logged; the caller is not told whether the user was deleted.
			Client.deleteAuth(host + "/authentication/user/" + urlId);
		} catch (ClientException e) {
			log.log(Level.WARNING, "Error in getUser", e);
		} catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "Error in getUser", e);
		}
	}
	
	/**
	 * Does nothing.
	 */
	public void resetPassword(String userId) {
		
	}
	
	public void addUserAuthenticationProvider(UserAuthenticationProvider userAuthenticationProvider) {
		// Always throws, so providers cannot be added through this proxy.
		throw new RuntimeException("Not supported");
	}

}
