/*
 * Exposes the user-authentication web endpoints: login, logout, token and user lookup,
 * self-registration, password reset, admin user management, provider info, OIDC ID-token exchange
 * and IdP linking. Each register method builds one inner handler bound to the service's tenant id.
 * The handlers share this object's logger, service and list of session-key names. Authenticated
 * handlers first call getUserFromRequest to turn the request's session token into a User, then
 * branch on that user's role: ADMIN may act on any account, USER only on its own. Passwords are
 * blanked on every User object before it is serialized into a response, and the login and exchange
 * paths write the same session token under every configured key name.
 */
package dk.au.perpos.core.webservice.auth;

import dk.au.perpos.core.userauthentication.AuthenticationException;
import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.AuthenticationTokenSerializer;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.User.Role;
import dk.au.perpos.core.userauthentication.UserAuthenticationProvider;
import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService.LinkResult;
import dk.au.perpos.core.userauthentication.UserSerializer;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.SecureServletManager;
import dk.au.perpos.core.webservice.ServletUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers are non-static inner classes, so each one reads the enclosing instance's logger,
 * service and key-name list directly rather than holding its own copies.
 */
public class UserAuthenticationServlet {

	private Logger log;
	private UserAuthenticationService userAuthenticationService;
	/**
	 * Names under which SecureServletManager looks for the session token in a request, and under
	 * which login and exchange write the new token. UserHandler.doPost uses only the first entry,
	 * so that path needs at least one name.
	 */
	private List<String> authenticationKeysNames;

	public UserAuthenticationServlet(Logger log, UserAuthenticationService userAuthenticationService,
			List<String> authenticationKeysNames) {
		this.log = log;
		this.userAuthenticationService = userAuthenticationService;
		// Copy list, so we are not sensitive to external changes.
		this.authenticationKeysNames = new LinkedList<String>(authenticationKeysNames);
	}

	/**
	 * Resolves the caller in two lookups: the session token is mapped to an AuthenticationToken,
	 * and that token's user id is mapped to a User. A missing token and an unknown token both end
	 * in NOT_FOUND, so every handler that calls this rejects anonymous requests before doing any
	 * work of its own.
	 */
	private User getUserFromRequest(HttpServletRequest req) throws ResourceException {
		String sessionToken = SecureServletManager.getSessionToken(req, this.authenticationKeysNames);
		if (sessionToken != null) {
			AuthenticationToken authToken = this.userAuthenticationService.getAuthenticationToken(sessionToken);
			if (authToken != null) {
				return this.userAuthenticationService.getUser(authToken.getUserId());
			} else {
				// Logs the fingerprint computed by AuthenticationTokenUtil rather than the token
				// string itself.
				log.log(Level.WARNING, "Invalid session token used (hash=" +
						AuthenticationTokenUtil.tokenFingerprint(sessionToken) + ")");
				throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Invalid session token");
			}
		} else {
			log.log(Level.WARNING, "Not logged in.");
			throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Not logged in.");
		}
	}

	/**
	 * Every register method follows this pattern: a fresh handler is created and stamped with the
	 * service's tenant id, and the caller then registers the returned handler.
	 */
	public ResourceHandler registerLogin() {
		LoginHandler handler = new LoginHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Accepts POST only and asks for no existing session; it is the entry point that issues one.
	 */
	@Operations(operations = { ResourceHandler.Operation.Post })
	public class LoginHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "login";
		}

		@Override
		@Description("Login service for users")
		@Parameters(parameters = {
				@Parameter(name = "userid", description = "User id"),
				@Parameter(name = "password", description = "User password")
		})
		public JSONObject doPost(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			// Missing form fields come back as null and are passed on to loginUser unchanged.
			Map<String, String> prop = ParameterMap.getPostParameterMap(req);
			String userId = prop.get("userid");
			String password = prop.get("password");
			// loginUser yields the user paired with a new session token string, or null when the
			// credentials are rejected.
			Pair<User, String> authPair = userAuthenticationService.loginUser(userId, password);
			if (authPair != null) {
				JSONObject result = new JSONObject();
				// The same token goes under every key name. For example, with names ["a","b"] the
				// response is {"a":tok,"b":tok,"user":{...}}.
				for (String k : authenticationKeysNames) {
					result.put(k, authPair.getSecond());
				}

				// Remove password, just in case.
				User user = authPair.getFirst();
				user.setPassword("");
				// The linked flag is looked up on each login before serialization, so the returned
				// user JSON shows whether the account has an IdP link.
				user.setLinked(userAuthenticationService.isUserLinkedToIdp(user.getId()));
				result.put("user", UserSerializer.getUserAsJSON(user));
				return result;
			} else {
				// Only the sanitized user id is logged; the password is never written to the log.
				log.log(Level.INFO, "Invalid login used: " + AuthenticationTokenUtil.sanitizeForLog(userId));
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Invalid login");
			}
		}
	}

	public ResourceHandler registerLogout() {
		LogoutHandler handler = new LogoutHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Ends the caller's session and echoes the token that was closed.
	 */
	@Operations(operations = { ResourceHandler.Operation.Post })
	public class LogoutHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "logout";
		}

		@Override
		@Description("Logout service for users")
		public JSONObject doPost(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			// The return value is discarded. The call only enforces that the request carries a
			// known session, throwing NOT_FOUND before logoutUser is reached.
			getUserFromRequest(req);

			String sessionToken = SecureServletManager.getSessionToken(req, authenticationKeysNames);
			if (sessionToken != null) {
				// logoutUser returns the AuthenticationToken it ended, or null; on success the
				// response is that token serialized to JSON.
				AuthenticationToken authToken = userAuthenticationService.logoutUser(sessionToken);
				if (authToken != null) {
					JSONObject result = AuthenticationTokenSerializer.getAuthenticationTokenAsJSON(authToken);
					return result;
				} else {
					throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Invalid session token used");
				}
			} else {
				log.log(Level.WARNING, "Not logged in.");
				throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Not logged in.");
			}
		}
	}

	public ResourceHandler registerServiceKey() {
		ServiceKeyHandler handler = new ServiceKeyHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Returns the details of one session token, given as the single path segment captured by the
	 * URI pattern.
	 */
	@Operations(operations = { ResourceHandler.Operation.Get })
	public class ServiceKeyHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "servicekey/([^/]+)";
		}

		@Override
		@Description("Show registered authentication token")
		@Parameters(parameters = { @Parameter(name = "servicekeyid", description = "Session token id") })
		public JSONObject doGet(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			// resources[0] holds the text matched by the capture group in "servicekey/([^/]+)".
			String serviceKeyParam = resources[0];
			String headerServiceKeyId = SecureServletManager.getSessionToken(req, authenticationKeysNames);
			User user = getUserFromRequest(req);
			String message = "";
			// An ADMIN may read any token by id. An ADMIN with an empty id skips this block and
			// falls through to the final BAD_REQUEST.
			if (user.getRole() == Role.ADMIN) {
				if (serviceKeyParam != null && !serviceKeyParam.isEmpty()) {
					AuthenticationToken serviceKey = userAuthenticationService.getAuthenticationToken(serviceKeyParam);
					if (serviceKey != null) {
						return AuthenticationTokenSerializer.getAuthenticationTokenAsJSON(serviceKey);
					} else {
						message = "Invalid session token used: " + serviceKeyParam;
						log.log(Level.WARNING, message);
						throw new ResourceException(ResourceException.Reason.NOT_FOUND, message);
					}
				}
			} else if (user.getRole() == Role.USER) {
				// A USER may read only the token it is calling with. The header token must equal
				// the path id (compareTo returning 0), otherwise the request is rejected.
				AuthenticationToken headerServiceKey = userAuthenticationService.getAuthenticationToken(headerServiceKeyId);
				if (headerServiceKeyId.compareTo(serviceKeyParam) == 0) {
					return AuthenticationTokenSerializer.getAuthenticationTokenAsJSON(headerServiceKey);
				} else {
					message = "Header session token different from param session token, this is not allowed for role user";
					log.log(Level.WARNING, message);
					throw new ResourceException(ResourceException.Reason.BAD_REQUEST, message);
				}
			}
			// Reached by an ADMIN with an empty id and by any role other than ADMIN or USER.
			message = "Not logged in.";
			log.log(Level.WARNING, message);
			throw new ResourceException(ResourceException.Reason.BAD_REQUEST, message);
		}
	}

	public ResourceHandler registerExternalSystemId() {
		ExternalSystemIdHandler handler = new ExternalSystemIdHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Looks up a user by the external system id captured from the path.
	 */
	@Operations(operations = { ResourceHandler.Operation.Get })
	public class ExternalSystemIdHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "externalsystemid/([^/]+)";
		}

		@Override
		@Description("Get user from external system id")
		public JSONObject doGet(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			String externalSystemId = resources[0];
			User user = getUserFromRequest(req);
			// An ADMIN may look up any non-empty external id. A USER may look up only its own,
			// checked by comparing the path value with the caller's stored external id.
			if (user.getRole() == Role.ADMIN && externalSystemId != null && externalSystemId.length() > 0) {
				User responseUser = userAuthenticationService.getUserFromExternalSystemId(externalSystemId);
				if (responseUser != null) {
					responseUser.setPassword("");
					return UserSerializer.getUserAsJSON(responseUser);
				} else {
					throw new ResourceException(ResourceException.Reason.NOT_FOUND,
							String.format("Invalid session token=%s lookupRole=ADMIN", externalSystemId));
				}
			} else if (user.getRole() == Role.USER && externalSystemId != null && externalSystemId.length() > 0
					&& user.getExternalSystemId().compareTo(externalSystemId) == 0) {
				User responseUser = userAuthenticationService.getUserFromExternalSystemId(externalSystemId);
				if (responseUser != null) {
					responseUser.setPassword("");
					return UserSerializer.getUserAsJSON(responseUser);
				} else {
					throw new ResourceException(ResourceException.Reason.NOT_FOUND,
							String.format("Invalid session token=%s lookupRole=USER", externalSystemId));
				}
			} else {
				// Covers an empty id, a USER asking for someone else's id, and any other role; all
				// of these return NOT_FOUND.
				log.log(Level.WARNING, "Invalid session token provided: " + externalSystemId);
				throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Invalid session token");
			}

		}
	}

	public ResourceHandler registerResetPassword() {
		ResetPasswordHandler handler = new ResetPasswordHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Lets anyone without a session ask for a password reset by user id.
	 */
	@Operations(operations = { ResourceHandler.Operation.Post })
	public class ResetPasswordHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "resetpassword";
		}

		@Override
		@Description("Reset user password")
		@Parameters(parameters = {
				@Parameter(name = "userid", description = "User id") })
		public JSONObject doPost(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			Map<String, String> prop = ParameterMap.getPostParameterMap(req);
			String userid = prop.get("userid");
			User user = userAuthenticationService.getUser(userid);
			// The body holds only the echoed id, so it is the same for known and unknown accounts;
			// only the log line tells the two apart.
			JSONObject result = new JSONObject();
			result.put("userid", userid);
			if (user != null) {
				// The reset runs only after getUser confirms the account exists.
				userAuthenticationService.resetPassword(userid);
				log.log(Level.WARNING,
						"Successful - Reset password user did exists: " + AuthenticationTokenUtil.sanitizeForLog(userid));
			} else {
				log.log(Level.WARNING, "Error - Reset password user did not exists: " + AuthenticationTokenUtil.sanitizeForLog(userid));
			}
			// Always return the user id, whether or not the user exists.
			return result;
		}
	}

	public ResourceHandler registerCreateUser() {
		CreateUserHandler handler = new CreateUserHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Self-registration without a session. The role is fixed to USER and no session token is
	 * issued, unlike UserHandler.doPost.
	 */
	@Operations(operations = { ResourceHandler.Operation.Post })
	public class CreateUserHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "createuser";
		}

		@Override
		@Description("Create new user")
		@Parameters(parameters = {
				@Parameter(name = "userid", description = "User id"),
				@Parameter(name = "password", description = "User password"),
				@Parameter(name = "externalsystemid", description = "External system id")
		})
		public JSONObject doPost(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			Map<String, String> prop = ParameterMap.getPostParameterMap(req);
			String userid = prop.get("userid");
			String password = prop.get("password");
			String externalSystemId = prop.get("externalsystemid");
			// Default role is always USER
			Role role = Role.USER;
			// The existence check comes before createUser, so a duplicate id is answered with
			// BAD_REQUEST and the existing account is left alone.
			User user = userAuthenticationService.getUser(userid);
			JSONObject result = null;
			if (user == null) {
				userAuthenticationService.createUser(userid, password, externalSystemId, role);
				// Reads the user back to confirm creation. If it is still null, result stays null
				// and the request ends in "Error in parameters".
				user = userAuthenticationService.getUser(userid);
				if (user != null) {
					log.log(Level.INFO, "Successful creation of user with id: " + AuthenticationTokenUtil.sanitizeForLog(userid));
					user.setPassword("");
					result = UserSerializer.getUserAsJSON(user);
				}
				if (result != null) {
					return result;
				} else {
					log.log(Level.WARNING, "Invalid login used: " + AuthenticationTokenUtil.sanitizeForLog(userid));
					throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Error in parameters");
				}
			} else {
				log.log(Level.WARNING, "User already exists: " + AuthenticationTokenUtil.sanitizeForLog(userid));
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "User already exists");
			}
		}
	}

	public ResourceHandler registerUser() {
		UserHandler handler = new UserHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * One segment of the path names the target user. GET, PUT and DELETE act on it; POST takes its
	 * data from form fields instead.
	 */
	@Operations(operations = { ResourceHandler.Operation.Post, ResourceHandler.Operation.Get, ResourceHandler.Operation.Put, ResourceHandler.Operation.Delete })
	public class UserHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "user/([^/]+)";
		}

		@Override
		@Description("Show registered user or users")
		public JSONObject doGet(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			// For an ADMIN the literal segment "all" selects the full user list; any other value
			// is treated as a user id.
			String username = resources[0];
			User user = getUserFromRequest(req);
			JSONObject result = null;
			if (user.getRole() == Role.ADMIN) {
				if (username.compareTo("all") == 0) {
					List<User> users = userAuthenticationService.getUsers();
					try {
						result = UserSerializer.getUsersAsJSON(users);
						return result;
					} catch (ParseException e) {
						// A ParseException from the list serializer is rethrown as a
						// JSONException, which the method signature allows.
						throw new JSONException("Could not parse users: " + e.getMessage());
					}
				} else {
					User userRequested = userAuthenticationService.getUser(username);
					if (userRequested != null) {
						userRequested.setPassword("");
						result = UserSerializer.getUserAsJSON(userRequested);
					} else {
						throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
								"Requested a non-existing user with id: " + username);
					}
				}
			} else if (user.getRole() == Role.USER && user.getId().compareTo(username) == 0 && user != null) {
				user.setPassword("");
				result = UserSerializer.getUserAsJSON(user);
			} else {
				log.log(Level.WARNING, "Not logged in");
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Not logged in");
			}
			return result;
		}

		@Override
		@Description("Create new user")
		@Parameters(parameters = {
				@Parameter(name = "userid", description = "User id"),
				@Parameter(name = "password", description = "User password"),
				@Parameter(name = "externalsystemid", description = "External system id"),
				@Parameter(name = "role", description = "Role in system either user or admin")
		})
		public JSONObject doPost(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			// Admin-only creation with an optional role. The new account is logged in at once so
			// the response carries a session token for it.
			Map<String, String> prop = ParameterMap.getPostParameterMap(req);
			JSONObject result = null;
			User user = getUserFromRequest(req);
			if (user.getRole() == Role.ADMIN) {
				String userid = prop.get("userid");
				String password = prop.get("password");
				String externalSystemId = prop.get("externalsystemid");
				String roleStr = prop.get("role");
				Role role = User.Role.USER;
				// Role.valueOf needs the exact constant name. "ADMIN" selects ADMIN; "admin"
				// throws IllegalArgumentException, which is logged, and the role stays USER.
				if (roleStr != null && !roleStr.isEmpty()) {
					try {
						role = User.Role.valueOf(roleStr);
					} catch (IllegalArgumentException iae) {
						log.log(Level.WARNING, "Invalid role specified.", iae);
					}
				}
				// Same duplicate guard as CreateUserHandler: an existing id is answered with "User
				// already exists" and nothing is changed.
				User userDatabase = userAuthenticationService.getUser(userid);
				if (userDatabase == null) {
					userAuthenticationService.createUser(userid, password, externalSystemId, role);
					userDatabase = userAuthenticationService.getUser(userid);
					if (userDatabase != null) {
						log.log(Level.INFO, "Successful creation of user with id: " + userid);
						userDatabase.setPassword("");
						// Logs in with the password just supplied to mint a session for the new
						// account; a null pair ends the request with BAD_REQUEST.
						Pair<User, String> authPair = userAuthenticationService.loginUser(userid, password);
						if (authPair != null) {
							result = new JSONObject();
							// Only the first configured key name carries the token here, whereas
							// login writes it under all of them.
							result.put(authenticationKeysNames.get(0), authPair.getSecond());
							userDatabase = authPair.getFirst();
							userDatabase.setPassword("");
							result.put("user", UserSerializer.getUserAsJSON(userDatabase));
						} else {
							throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
									"User already exists and the specified password does not match the existing user.");
						}
					}
					if (result != null) {
						return result;
					} else {
						log.log(Level.WARNING, "Invalid login used: " + AuthenticationTokenUtil.sanitizeForLog(userid));
						throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Error in parameters");
					}
				} else {
					log.log(Level.WARNING, "User already exists: " + AuthenticationTokenUtil.sanitizeForLog(userid));
					throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "User already exists");
				}
			} else {
				// Any non-ADMIN caller is refused, and the refused user id is logged in sanitized
				// form.
				log.log(Level.WARNING, "Invalid login used: " + AuthenticationTokenUtil.sanitizeForLog(prop.get("userid")));
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"Invalid login used: " + prop.get("userid"));
			}
		}

		@Override
		@Description("Update user service")
		public JSONObject doPut(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			// The JSON body is turned into the desired User state. Its external system id selects
			// the stored user, and its id is the login name.
			JSONObject json = ServletUtil.getJsonFromRequestString(req);
			User user = getUserFromRequest(req);
			User requestUser = UserSerializer.getUser(json);
			// Rejects a request that keeps the caller's external system id but changes the id, so
			// an account cannot rename its own login. This check runs before the role branch, so
			// it applies to admins as well.
			if (user != null && requestUser != null &&
					user.getExternalSystemId().compareTo(requestUser.getExternalSystemId()) == 0 &&
					user.getId().compareTo(requestUser.getId()) != 0) {
				log.log(Level.WARNING, "Logged in user tried to change her own login name users externalsystemid is: "
						+ requestUser.getExternalSystemId());
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"Logged in user tried to change her own login name users externalsystemid is: "
								+ requestUser.getExternalSystemId());
			}
			// An ADMIN may update any user whose external id exists. The deserialized user, role
			// included, is passed to updateUser as given.
			if (user.getRole() == Role.ADMIN) {
				User databaseUser = userAuthenticationService.getUserFromExternalSystemId(requestUser.getExternalSystemId());
				if (databaseUser == null) {
					log.log(Level.WARNING, "Invalid userid used: " + requestUser.getExternalSystemId());
					throw new ResourceException(ResourceException.Reason.NOT_FOUND,
							"Invalid userid used: " + requestUser.getExternalSystemId());
				}

				try {
					userAuthenticationService.updateUser(requestUser);
					log.log(Level.INFO, "Successful user update performed for id: " + requestUser.getId());
					User resultUser = userAuthenticationService.getUser(requestUser.getId());
					resultUser.setPassword("");
					return UserSerializer.getUserAsJSON(resultUser);
				} catch (AuthenticationException e) {
					e.printStackTrace();
				}
			} else if (user.getRole() == Role.USER &&
					user.getExternalSystemId().compareTo(requestUser.getExternalSystemId()) == 0) {
				User databaseUser = userAuthenticationService.getUserFromExternalSystemId(requestUser.getExternalSystemId());
				if (databaseUser == null) {
					log.log(Level.WARNING, "Invalid userid used: " + requestUser.getExternalSystemId());
					throw new ResourceException(ResourceException.Reason.NOT_FOUND,
							"Invalid userid used: " + requestUser.getExternalSystemId());
				}
				// Role is overwritten before saving, so a USER's request cannot raise its own
				// role.
				requestUser.setRole(User.Role.USER); // A user cannot change her own role.
				try {
					userAuthenticationService.updateUser(requestUser);
					log.log(Level.INFO, "Successful user update performed for id: " + requestUser.getId());
					User resultUser = userAuthenticationService.getUser(requestUser.getId());
					resultUser.setPassword("");
					return UserSerializer.getUserAsJSON(resultUser);
				} catch (AuthenticationException e) {
					e.printStackTrace();
				}
			}

			// Reached by any other role, by a USER targeting another external id, and after a
			// failed update.
			log.log(Level.WARNING, "Error in parameters");
			throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Error in parameters");
		}

		@Override
		@Description("Delete user service")
		public JSONObject doDelete(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			// An ADMIN may delete any user and a USER only itself. The response holds the deleted
			// user's data, read before deleteUser runs and with the password blanked.
			User user = getUserFromRequest(req);
			String username = resources[0];
			if (user != null && user.getRole() == Role.ADMIN) {
				User requestUser = userAuthenticationService.getUser(username);
				if (requestUser != null) {
					userAuthenticationService.deleteUser(username);
					log.log(Level.INFO, "Successful user delete performed for id: " + username);
					requestUser.setPassword("");
					return UserSerializer.getUserAsJSON(requestUser);
				} else {
					log.log(Level.WARNING, "Invalid login used: " + username);
					throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Invalid login used: " + username);
				}
			} else if (user.getRole() == Role.USER && user.getId().compareTo(username) == 0) {
				User requestUser = userAuthenticationService.getUser(username);
				if (requestUser != null) {
					userAuthenticationService.deleteUser(username);
					log.log(Level.INFO, "Successful user delete performed for id: " + username);
					requestUser.setPassword("");
					return UserSerializer.getUserAsJSON(requestUser);
				} else {
					log.log(Level.WARNING, "Invalid login used: " + username);
					throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Invalid login used: " + username);
				}
			}
			// Callers that match neither branch, such as a USER naming another id, get an empty
			// JSON object.
			return new JSONObject();
		}
	}

	public ResourceHandler registerInfo() {
		InfoHandler handler = new InfoHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Reports how login can be done; it subclasses LoginHandler and adds a GET that needs no
	 * session.
	 */
	@Operations(operations = { ResourceHandler.Operation.Get })
	private class InfoHandler extends LoginHandler {
		@Override
		public String getResourceURI() {
			return "info";
		}

		@Override
		@Description("Return authentication information, e.g., realm-info")
		public JSONObject doGet(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			// The keys canDelegateLogin, externalInformation and linkOfferEnabled are put
			// unconditionally. providerId, displayName, issuer and clientId are added only when
			// non-null, so a client must treat them as optional.
			UserAuthenticationProviderInfo info = userAuthenticationService.getUserAuthenticationProviderInfo();
			JSONObject out = new JSONObject()
					.put("canDelegateLogin", info.canDelegateLogin())
					.put("externalInformation", info.getExternalInformation());
			if (info.getProviderId() != null) out.put("providerId", info.getProviderId());
			if (info.getDisplayName() != null) out.put("displayName", info.getDisplayName());
			if (info.getIssuer() != null) out.put("issuer", info.getIssuer());
			if (info.getClientId() != null) out.put("clientId", info.getClientId());
			out.put("linkOfferEnabled", info.isLinkOfferEnabled());
			return out;
		}
	}

	public ResourceHandler registerExchange() {
		ExchangeHandler handler = new ExchangeHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Trades an IdP-issued ID token for a local session. The steps are: check the parameters, find
	 * the provider, let it authenticate the token, map the result to a local User by external
	 * system id, mint a session, then answer in the same shape as login.
	 */
	@Operations(operations = { ResourceHandler.Operation.Post })
	public class ExchangeHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "auth/exchange";
		}

		@Override
		@Description("Exchange an OIDC IdP-issued ID token for a server-signed JWT")
		@Parameters(parameters = {
			@Parameter(name = "providerid", description = "Provider id matching the configured generic OIDC provider"),
			@Parameter(name = "idtoken", description = "IdP-issued ID token")
		})
		public JSONObject doPost(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			Map<String, String> prop = ParameterMap.getPostParameterMap(req);
			String providerId = prop.get("providerid");
			String idToken = prop.get("idtoken");
			// Both fields must be present and non-empty before any provider is consulted.
			if (providerId == null || providerId.isEmpty() || idToken == null || idToken.isEmpty()) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"providerid and idtoken are required");
			}

			UserAuthenticationProvider provider = userAuthenticationService.getProviderById(providerId);
			if (provider == null) {
				log.log(Level.INFO, "OIDC exchange invalid_provider providerId={0}",
						AuthenticationTokenUtil.sanitizeForLog(providerId));
				// Error details are sent as JSON strings inside the ResourceException message, so
				// the client can parse an error code from them.
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"invalid_provider\",\"error_description\":\"unknown providerId\"}");
			}

			// The provider is called with null as its first argument and the ID token as its
			// second.
			UserAuthenticationProvider.AuthenticationResult result =
					provider.authenticate(null, idToken);
			if (!result.isAuthenticated()) {
				log.log(Level.INFO, "OIDC exchange rejected providerId={0}",
						AuthenticationTokenUtil.sanitizeForLog(providerId));
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"invalid_token_or_unprovisioned\",\"error_description\":"
								+ "\"token rejected, claim missing, or onboarding mode does not allow new users\"}");
			}

			// The authentication result is tied to a local account only through its external
			// system id; no match ends the request with NOT_FOUND and login_failed.
			User user = userAuthenticationService.getUserFromExternalSystemId(result.getExternalSystemId());
			if (user == null) {
				log.log(Level.WARNING, "OIDC exchange resolved auth but no User externalSystemId={0}",
						AuthenticationTokenUtil.sanitizeForLog(result.getExternalSystemId()));
				throw new ResourceException(ResourceException.Reason.NOT_FOUND,
						"{\"error\":\"login_failed\",\"error_description\":\"user resolution failed after authentication\"}");
			}

			// loginUserFromUser mints the session without a password check; a null pair means no
			// token was produced.
			Pair<User, String> p = userAuthenticationService.loginUserFromUser(user);
			if (p == null) {
				throw new ResourceException(ResourceException.Reason.NOT_FOUND,
						"{\"error\":\"login_failed\",\"error_description\":\"token minting failed\"}");
			}

			// java.util.logging fills the {0} and {1} placeholders from this array in order.
			log.log(Level.INFO, "OIDC exchange successful providerId={0} userId={1}",
					new Object[] {
						AuthenticationTokenUtil.sanitizeForLog(providerId),
						AuthenticationTokenUtil.sanitizeForLog(p.getFirst().getId())
					});

			JSONObject response = new JSONObject();
			for (String k : authenticationKeysNames) {
				response.put(k, p.getSecond());
			}
			// As in login, the password is blanked and the linked flag refreshed before the user
			// is serialized.
			User u = p.getFirst();
			u.setPassword("");
			u.setLinked(userAuthenticationService.isUserLinkedToIdp(u.getId()));
			response.put("user", UserSerializer.getUserAsJSON(u));
			return response;
		}
	}

	public ResourceHandler registerLink() {
		LinkHandler handler = new LinkHandler();
		handler.setTenantId(this.userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Attaches an IdP identity to the account that is already logged in.
	 */
	@Operations(operations = { ResourceHandler.Operation.Post })
	public class LinkHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "auth/link";
		}

		@Override
		@Description("Attach an IdP (iss, sub) link to the current session's User")
		@Parameters(parameters = {
			@Parameter(name = "providerid", description = "Provider id matching the configured generic OIDC provider"),
			@Parameter(name = "idtoken", description = "IdP-issued ID token to validate and link")
		})
		public JSONObject doPost(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			// The session is resolved before the parameters are read, so a request without a valid
			// session fails with NOT_FOUND even if its fields are also missing.
			User currentUser = getUserFromRequest(req);

			Map<String, String> prop = ParameterMap.getPostParameterMap(req);
			String providerId = prop.get("providerid");
			String idToken = prop.get("idtoken");
			if (providerId == null || providerId.isEmpty()) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"invalid_provider\",\"error_description\":\"providerid is required\"}");
			}
			if (idToken == null || idToken.isEmpty()) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"invalid_token\",\"error_description\":\"idtoken is required\"}");
			}

			LinkResult result = userAuthenticationService.linkUserToIdp(currentUser, providerId, idToken);
			// The switch expression has no default branch, so the compiler requires a case for
			// every LinkResult constant; adding a constant means adding a case here.
			return switch (result) {
				// A new link and an existing identical link both succeed with the same response
				// body.
				case LINKED, IDEMPOTENT -> {
					JSONObject response = new JSONObject();
					response.put("userId", currentUser.getId());
					response.put("providerId", providerId);
					response.put("linked", true);
					yield response;
				}
				// Each failure result becomes a BAD_REQUEST whose message is a small JSON object
				// naming the error code.
				case LINK_COLLISION -> throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"link_collision\"}");
				case ALREADY_LINKED -> throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"already_linked\"}");
				case INVALID_PROVIDER -> throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"invalid_provider\"}");
				case INVALID_TOKEN -> throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"invalid_token\"}");
			};
		}
	}

}
