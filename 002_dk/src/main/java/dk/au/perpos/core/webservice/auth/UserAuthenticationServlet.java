/*
 * Exposes a user-authentication service over HTTP as a set of resource handlers, each built by a
 * register method that stamps it with the service's tenant id. Callers prove identity with a
 * service key read from the request under any of the configured key names, and getUserFromRequest
 * turns that key into a stored user or throws, so protected handlers call it first. Login issues a
 * key and returns it with the user, and the other handlers branch on the caller's role: ADMIN acts
 * on any user, USER only on records matching its own id or external system id. Every user returned
 * as JSON has its password blanked first.
 */
package dk.au.perpos.core.webservice.auth;

import dk.au.perpos.core.userauthentication.AuthenticationException;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.ServiceKey;
import dk.au.perpos.core.userauthentication.ServiceKeySerializer;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.UserSerializer;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceException.Reason;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.ResourceHandler.Operation;
import dk.au.perpos.core.webservice.SecureServletManager;
import dk.au.perpos.core.webservice.ServletUtil;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthenticationServlet {

	/**
	 * Shared by all inner handlers: warnings for rejected requests, info for successful changes.
	 */
	private Logger log;
	/**
	 * Single backend that every handler delegates to; also supplies the tenant id given to each
	 * handler at registration.
	 */
	private UserAuthenticationService userAuthenticationService;
	/**
	 * Names passed to SecureServletManager.getServiceKey to find the caller's key, and the keys
	 * under which login writes the issued key; order matters because user creation uses only the
	 * first name.
	 */
	private List<String> serviceKeyNames;

	/**
	 * Copies the names into a private list so later changes to the caller's list cannot alter key
	 * lookup; insertion order is kept, so get(0) is the first name supplied.
	 */
	public UserAuthenticationServlet(Logger log, UserAuthenticationService userAuthenticationService,List<String> authenicationKeysNames) {
		this.log = log;
		this.userAuthenticationService = userAuthenticationService;
		this.serviceKeyNames=new LinkedList<String>(authenicationKeysNames);
	}

	/**
	 * Two-step resolution: key id from the request, then the service key record, then the user for
	 * that record's user id. Both failure cases throw NOT_FOUND, so handlers calling this never
	 * continue without a resolved key.
	 */
	private User getUserFromRequest(final HttpServletRequest req)throws ResourceException {
		// Check service key
		String headerServiceKeyId=SecureServletManager.getServiceKey(req,serviceKeyNames);
		if (headerServiceKeyId != null) {
			// Get logged in user
			ServiceKey headerServiceKey = userAuthenticationService.getServiceKey(headerServiceKeyId);
			if (headerServiceKey != null) {
				User user = userAuthenticationService.getUser(headerServiceKey.getUserId());
				return user;
			} else {
				log.log(Level.WARNING, "Invalid servicekeyid used: " + headerServiceKeyId);
				throw new ResourceException(Reason.NOT_FOUND,"Invalid servicekeyid used: " + headerServiceKeyId);
			}
		} else {
			log.log(Level.WARNING, "Not logged in.");
			throw new ResourceException(Reason.NOT_FOUND,"Not logged in.");
		}
		
	}

	/**
	 * Each register method builds a fresh handler and sets the tenant id before returning it, so
	 * the handler is ready to be mounted by the caller.
	 */
	public ResourceHandler registerLogin(){
		LoginHandler handler = new LoginHandler();
		handler.setTenantId(userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Handles POST on "login" only; it needs no existing service key, since this is where keys are
	 * issued.
	 */
	@Operations(operations=Operation.Post)
	public class LoginHandler extends ResourceHandler {
		@Override
		public String getResourceURI() {
			return "login";
		}
		
		@Override
		@Description("Login service for users")
		@Parameters(parameters={@Parameter(name="userid",description="User id"),
								@Parameter(name="password",description="User password"),				
				    			})
		public JSONObject doPost(HttpServletRequest req, String[] resources)throws ResourceException, JSONException {
			// TODO: check if already logged in
			// Get login parameters
			Map<String, String> prop =ParameterMap.getPostParameterMap(req);
			// Values come from the POST body map; a missing field arrives as null and is passed
			// straight to loginUser.
			String userId = prop.get("userid");
			String password = prop.get("password");

			// A null pair means the credentials were rejected; otherwise the first element is the
			// user and the second is the new service key id.
			Pair<User, String> authPair = userAuthenticationService.loginUser(userId, password);
			if (authPair != null) {
				JSONObject result = new JSONObject();
	
				// The same key is written under every configured name, e.g. names ["a","b"] and
				// key "k1" give {"a":"k1","b":"k1","user":{...}}, so clients may read whichever
				// name they expect.
				for(String k:serviceKeyNames){
					result.put(k, authPair.getSecond());
				}
				// Add user and servicekey in result
				User user = authPair.getFirst();
				// Blanked before serialization so the stored credential is not echoed back to the
				// client.
				user.setPassword("");
				result.put("user", UserSerializer.getUserAsJSON(user));
				return result;
			} else {
				log.log(Level.INFO, "Invalid login used: " + userId);
				// Bad credentials map to BAD_REQUEST, unlike the NOT_FOUND used for unknown keys
				// elsewhere.
				throw new ResourceException(Reason.BAD_REQUEST,"Invalid login");
			}
		}		
	}
	


	/**
	 * Same pattern as registerLogin: new handler, tenant id set, returned for mounting.
	 */
	public ResourceHandler registerLogout(){
		LogoutHandler handler = new LogoutHandler();
		handler.setTenantId(userAuthenticationService.getTenantId());
		return handler;
	}
	// TODO user belongs to the session, user should be able to only logout themselves even though the userid if different
	@Operations(operations=Operation.Post)
	public class LogoutHandler extends ResourceHandler {
		@Override
		public String getResourceURI() {
			return "logout";
		}
		
		@Override
		@Description("Logout service for users")
		@Parameters(parameters={@Parameter(name="servicekeyid",description="Servicekey Id(Not used)")})
		public JSONObject doPost(HttpServletRequest req, String[] resources)
				throws ResourceException, JSONException {
			// Fails when the caller is not logged in
			getUserFromRequest(req);
			
			// The body's servicekeyid is read only for the log and error text; the key actually
			// ended is the one found in the request under the configured names.
			Map<String, String> prop =ParameterMap.getPostParameterMap(req);
			String serviceKeyId = prop.get("servicekeyid");
			String headerServiceKeyId=SecureServletManager.getServiceKey(req,serviceKeyNames);
			if (headerServiceKeyId != null) {
				// logoutUser returns the key it ended, which is serialized as the response; null
				// means the service did not know the key.
				ServiceKey serviceKey = userAuthenticationService.logoutUser(headerServiceKeyId);
				if (serviceKey != null) {
					JSONObject result = ServiceKeySerializer.getServiceKeyAsJSON(serviceKey);
					return result;
				} else {
					log.log(Level.WARNING, "Invalid servicekeyid used: " + serviceKeyId);
					throw new ResourceException(Reason.NOT_FOUND,"Invalid servicekeyid used: " + serviceKeyId);
				}
			} else {
				log.log(Level.WARNING, "Not logged in.");
				throw new ResourceException(Reason.NOT_FOUND,"Not logged in.");
			}
		}
	}
	


	/**
	 * Builds the GET handler for looking up one service key by id.
	 */
	public ResourceHandler registerServiceKey(){
		ServiceKeyHandler handler = new ServiceKeyHandler();
		handler.setTenantId(userAuthenticationService.getTenantId());
		return handler;
	}
	@Operations(operations=Operation.Get)
	public class ServiceKeyHandler extends ResourceHandler {
		@Override
		public String getResourceURI() {
			// The group captures one path segment after "servicekey/", which arrives as
			// resources[0].
			return "servicekey/([^/]+)";
		}
		
		@Override
		@Description("Show registered servicekey")
		@Parameters(parameters={@Parameter(name="servicekeyid",description="Servicekey Id")})
		public JSONObject doGet(HttpServletRequest req, String[] resources)throws ResourceException, JSONException {
		
		
			String  serviceKeyParam = resources[0];
			// Read before the role checks because the USER branch compares it with the requested
			// id.
			String headerServiceKeyId=SecureServletManager.getServiceKey(req,serviceKeyNames);
			// Get logged in user
			User user =getUserFromRequest(req);
			String message="";
			// ADMIN may read any key by id; an empty id skips the lookup and falls through to the
			// final BAD_REQUEST.
			if(user.getRole()==User.Role.ADMIN){
				
				if(serviceKeyParam!=null &&!serviceKeyParam.isEmpty()){
					// Get the service key from http parameters
					ServiceKey serviceKey = userAuthenticationService.getServiceKey(serviceKeyParam);
					if (serviceKey != null) {
							 JSONObject jsonUser = ServiceKeySerializer.getServiceKeyAsJSON(serviceKey);
								return jsonUser;
					} else {
						message="Invalid servicekeyid used: " + serviceKeyParam;
						log.log(Level.WARNING, message);
						throw new ResourceException(Reason.NOT_FOUND,message);
					}
				}
				// TODO security problem user is not allowed to ask for other servicekeys
			}else if(user.getRole()==User.Role.USER){
				ServiceKey headerServiceKey = userAuthenticationService.getServiceKey(headerServiceKeyId);
				// compareTo returning 0 means the strings are identical: header "k1" with path
				// "k1" returns the caller's own key, while path "k2" is rejected.
				if(headerServiceKeyId.compareTo(serviceKeyParam)==0){
					//Common case TODO check for all resources that the next line is covered
					 return ServiceKeySerializer.getServiceKeyAsJSON(headerServiceKey);
				}else{
					message="Header servicekey different from param service, this is not allowed for role user";
					log.log(Level.WARNING, message);
					throw new ResourceException(Reason.BAD_REQUEST,message);
				}
				
			}
			// Reached when an ADMIN gives an empty id or the caller's role is neither ADMIN nor
			// USER.
			message="Not logged in.";
			log.log(Level.WARNING, message);
			throw new ResourceException(Reason.BAD_REQUEST,message);
		}
	}
	
	
	/**
	 * Builds the GET handler that resolves an external system id to a user.
	 */
	public ResourceHandler registerExternalSystemId(){
		ExternalSystemIdHandler handler = new ExternalSystemIdHandler();
		handler.setTenantId(userAuthenticationService.getTenantId());
		return handler;
	}
	@Operations(operations=Operation.Get)
	public class ExternalSystemIdHandler extends ResourceHandler {
		@Override
		public String getResourceURI() {
			// The captured segment after "externalsystemid/" arrives as resources[0].
			return "externalsystemid/([^/]+)";
		}

		@Override
		@Description("Get user from external system id")
		public JSONObject doGet(HttpServletRequest req, String[] resources)
				throws ResourceException, JSONException {
			String externalSystemId = resources[0];

			User user =getUserFromRequest(req);
			// ADMIN may look up any non-empty external system id.
			if (user.getRole() == User.Role.ADMIN && externalSystemId!=null && externalSystemId.length()>0) {
				User responseUser = userAuthenticationService.getUserFromExternalSystemId(externalSystemId);
				if(responseUser!=null){
					responseUser.setPassword("");
					return UserSerializer.getUserAsJSON(responseUser);
				}else {
					throw new ResourceException(Reason.NOT_FOUND,
							String.format("Invalid servicekey=%s lookupRole=ADMIN",externalSystemId));				
				}
			}else if (user.getRole() == User.Role.USER && externalSystemId!=null && externalSystemId.length()>0 && user.getExternalSystemId().compareTo(externalSystemId)==0) {
				// Reached only when a USER asks for its own external system id; the record is
				// still fetched fresh from the service rather than reusing the caller's object.
				User responseUser = userAuthenticationService.getUserFromExternalSystemId(externalSystemId);
				if(responseUser!=null){
					responseUser.setPassword("");
					return UserSerializer.getUserAsJSON(responseUser);
				}else {
					throw new ResourceException(Reason.NOT_FOUND,
							String.format("Invalid servicekey=%s lookupRole=USER",externalSystemId));				
				}
			}else {
				// Every other case, including a USER asking for someone else's id, gets the same
				// NOT_FOUND so the response does not tell the cases apart.
				log.log(Level.WARNING, "Invalid service key provided: " + externalSystemId);
				throw new ResourceException(Reason.NOT_FOUND,
						"Invalid servicekey");
			}	
		}
		
	}

	/**
	 * Builds the POST handler that triggers a password reset by user id.
	 */
	public ResourceHandler registerResetPassword(){
		ResetPasswordHandler handler = new ResetPasswordHandler();
		handler.setTenantId(userAuthenticationService.getTenantId());
		return handler;
	}

	@Operations(operations=Operation.Post)
	public class ResetPasswordHandler extends ResourceHandler {
		@Override
		public String getResourceURI() {
			return "resetpassword";
		}

		@Override
		@Description("Reset user password")
		@Parameters(parameters={@Parameter(name="userid",description="User id")})
		public JSONObject doPost(HttpServletRequest req, String[] resources)
				throws ResourceException, JSONException {
			Map<String, String> prop =ParameterMap.getPostParameterMap(req);
			String userid = prop.get("userid");
			User user = userAuthenticationService.getUser(userid);
			
			JSONObject result= new JSONObject();
			// The response is {"userid": id} whether or not the user exists; only the log line
			// differs, so the caller cannot tell from the reply.
			result.put("userid", userid);
			if (user != null) {
					userAuthenticationService.resetPassword(userid);
					log.log(Level.WARNING,"Successful - Reset password user did exists: " + userid);				
			}else{
				log.log(Level.WARNING, "Error - Reset password user did not exists: " + userid);
			}
			return result;
		}
	}
	
	
	/**
	 * Builds the POST handler for creating a USER account from body parameters.
	 */
	public ResourceHandler registerCreateUser(){
		CreateUserHandler handler = new CreateUserHandler();
		handler.setTenantId(userAuthenticationService.getTenantId());
		return handler;
	}

	@Operations(operations=Operation.Post)
	public class CreateUserHandler extends ResourceHandler {
		@Override
		public String getResourceURI() {
			return "createuser";
		}

		@Override
		@Description("Create new user")
		@Parameters(parameters={@Parameter(name="userid",description="User id"),
				@Parameter(name="password",description="User password"),
				@Parameter(name="externalsystemid",description="External system id")
				})
		public JSONObject doPost(HttpServletRequest req, String[] resources)
				throws ResourceException, JSONException {
			// TODO: check if already logged in
			// Get parameters for creating the user
			Map<String, String> prop =ParameterMap.getPostParameterMap(req);
			String userid = prop.get("userid");
			String password = prop.get("password");
			String externalSystemId = prop.get("externalsystemid");
			// Default role user
			User.Role role = User.Role.USER;
		
			// Existence check first; a duplicate id is rejected with BAD_REQUEST before createUser
			// runs.
			User user = userAuthenticationService.getUser(userid);
			
			JSONObject result = null;
			
			if (user == null) {
				userAuthenticationService.createUser(userid, password, externalSystemId, role);
				// createUser's outcome is judged by reading the user back: if it cannot be read,
				// result stays null.
				user = userAuthenticationService.getUser(userid);
				if (user != null) {
					log.log(Level.INFO,"Successful creation of user with id: " + userid);
					
					user.setPassword("");
					result = UserSerializer.getUserAsJSON(user);
				}
				
				// A null result means the read-back failed, reported as a parameter error.
				if (result == null) {
					log.log(Level.WARNING, "Invalid login used: " + userid);
					throw new ResourceException(Reason.BAD_REQUEST,"Error in parameters");
				}
				return result;
			} else {
				log.log(Level.WARNING, "User already exists: " + userid);
				throw new ResourceException(Reason.BAD_REQUEST,"User already exists");
			}
		}
	}
	
	
	/**
	 * Builds the handler serving GET, POST, PUT and DELETE on user/{id}.
	 */
	public ResourceHandler registerUser(){
		UserHandler handler = new UserHandler();
		handler.setTenantId(userAuthenticationService.getTenantId());
		return handler;
	}
	// TODO user should be able to only update themselves even though the externalSystemId if different
	// TODO role is not updateable by the user 
	// TODO do we mean userid or externalSystemId
	@Operations(operations={Operation.Post,Operation.Get,Operation.Put,Operation.Delete})
	public class UserHandler extends ResourceHandler {
		@Override
		public String getResourceURI() {
			// The captured segment is a user id, or the literal "all" for an admin listing.
			return "user/([^/]+)";
		}
		
		@Override
		@Description("Show registered user or users")
		public JSONObject doGet(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
			String username = resources[0];
			User user =getUserFromRequest(req);

			if (user.getRole() == User.Role.ADMIN) {
				// "all" is reserved, so an ADMIN cannot fetch a single user whose id is literally
				// "all" through this path.
				if(username.compareTo("all")==0){
					List<User> users = userAuthenticationService.getUsers();
					try {
						return UserSerializer.getUsersAsJSON(users);
					} catch (ParseException e) {
						// ParseException is rewrapped because doGet may only throw
						// ResourceException or JSONException.
						throw new JSONException("Could not parse users: "+e.getMessage());
					}
				}else{
					// Get requested user
					User userRequested = userAuthenticationService.getUser(username);
					if(userRequested!=null){
						userRequested.setPassword("");
						return UserSerializer.getUserAsJSON(userRequested);
					}else{
						throw new ResourceException(Reason.BAD_REQUEST,"Requested a non-existing user with id: "+username);
					}
				}
		
			}else if(user.getRole() == User.Role.USER && user.getId().compareTo(username)==0 && user != null) {
					// A USER gets only its own record, and only when the path id equals its own
					// id.
					user.setPassword("");
					return  UserSerializer.getUserAsJSON(user);
			} else {
					// Any other role, or a USER asking for another id, is answered as not logged
					// in.
					log.log(Level.WARNING, "Not logged in");
					throw new ResourceException(Reason.BAD_REQUEST,"Not logged in");
			}
		}

		@Override
		@Description("Create new user")
		@Parameters(parameters={ @Parameter(name="userid",description="User id"),
								 @Parameter(name="password",description="User password"),
								 @Parameter(name="externalsystemid",description="External system id"),
								 @Parameter(name="role",description="Role in system either user or admin")})
		public JSONObject doPost(HttpServletRequest req, String[] resources)
				throws ResourceException, JSONException {
			// Get post parameters
			Map<String, String> prop =ParameterMap.getPostParameterMap(req);
			
			// Only an ADMIN may create users here; any other caller falls to the final else.
			User user =getUserFromRequest(req);
			if(user.getRole()==User.Role.ADMIN){
				// Get parameters for creating the user
				String userid = prop.get("userid");
				String password = prop.get("password");
				String externalSystemId = prop.get("externalsystemid");
				String roleStr = prop.get("role");
				// Default role user
				User.Role role = User.Role.USER;
				// valueOf is case-sensitive and needs the exact constant name: "ADMIN" sets the
				// role, "admin" throws, which is logged and leaves the USER default.
				if(roleStr!=null&&!roleStr.isEmpty()){
					try{
						role=User.Role.valueOf(roleStr);
					}catch(IllegalArgumentException iae){
						log.log(Level.WARNING, "Invalid role specified.",iae);
					}			
				}
			
				User userDatabase = userAuthenticationService.getUser(userid);
				
				JSONObject result = null;
				
				if (userDatabase == null) {
					// Same create-then-read-back check as CreateUserHandler.
					userAuthenticationService.createUser(userid, password, externalSystemId, role);
					userDatabase = userAuthenticationService.getUser(userid);
					if (userDatabase != null) {
						log.log(Level.INFO,"Successful creation of user with id: " + userid);
						
						userDatabase.setPassword("");
						// Try to log user in
						Pair<User, String> authPair = userAuthenticationService.loginUser(userid, password);
						if (authPair == null) {
							throw new ResourceException(Reason.BAD_REQUEST,"User already exists and the specified password does not match the existing user.");
						}
						// Construct JSON
						result = new JSONObject();
						// Unlike login, the key is written only under the first configured name,
						// so the name list must be non-empty here.
						result.put(serviceKeyNames.get(0), authPair.getSecond());
						// Add user
						userDatabase = authPair.getFirst();
						userDatabase.setPassword("");
						 JSONObject jsonUser= UserSerializer.getUserAsJSON(userDatabase);
						result.put("user",jsonUser);
					}
					
					if (result == null) {
						log.log(Level.WARNING, "Invalid login used: " + userid);
						throw new ResourceException(Reason.BAD_REQUEST,"Error in parameters");
					}
					return result;
				} else {
					log.log(Level.WARNING, "User already exists: " + userid);
					throw new ResourceException(Reason.BAD_REQUEST,"User already exists");
				}
			}else{
				// Non-admin callers are rejected with BAD_REQUEST, echoing the requested userid.
				log.log(Level.WARNING, "Invalid login used: " + prop.get("userid"));
				throw new ResourceException(Reason.BAD_REQUEST,"Invalid login used: " + prop.get("userid"));
			}
		}

		@Override
		@Description("Update user service")
		public JSONObject doPut(HttpServletRequest req, String[] resources)
				throws ResourceException, JSONException {
			// The whole body is parsed as JSON and turned into a User by UserSerializer.getUser.
			JSONObject json = ServletUtil.getJsonFromRequestString(req);
			// Get logged in user
			User user =getUserFromRequest(req);
			User requestUser = UserSerializer.getUser(json);

			// Rejects a body that keeps the caller's external system id but changes the user id,
			// e.g. caller id "u1"/ext "e1" with body id "u2"/ext "e1" gives BAD_REQUEST.
			if(user!=null && requestUser!=null && user.getExternalSystemId().compareTo(requestUser.getExternalSystemId())==0 && user.getId().compareTo(requestUser.getId())!=0){
				log.log(Level.WARNING, "Logged in user tried to change her own login name users externalsystemid is: "+requestUser.getExternalSystemId());
				throw new ResourceException(Reason.BAD_REQUEST,"Logged in user tried to change her own login name users externalsystemid is: "+requestUser.getExternalSystemId());
			}
			
			
			// TODO update password not done 
			if (user.getRole() == User.Role.ADMIN) {
				// The target is found by external system id, while the update and the read-back
				// both use the body's user id.
				User databaseUser=userAuthenticationService.getUserFromExternalSystemId(requestUser.getExternalSystemId());
				if (databaseUser != null) {
					try {
						// An AuthenticationException here is printed and control falls through to
						// the final "Error in parameters" BAD_REQUEST.
						userAuthenticationService.updateUser(requestUser);
						log.log(Level.INFO,"Successful user update performed for id: " + requestUser.getId());
						User resultUser = userAuthenticationService.getUser(requestUser.getId());
						resultUser.setPassword("");
						return UserSerializer.getUserAsJSON(resultUser);
					} catch (AuthenticationException e) {
						e.printStackTrace();
					}
				} else {
					log.log(Level.WARNING, "Invalid userid used: " + requestUser.getExternalSystemId());
					throw new ResourceException(Reason.NOT_FOUND,"Invalid userid used: " + requestUser.getExternalSystemId());
				}
				// User can only update her self NOT ROLE
			} else if (user.getRole() == User.Role.USER && user.getExternalSystemId().compareTo(requestUser.getExternalSystemId())==0){
				// A USER reaches here only when the body's external system id equals its own.
				User databaseUser = userAuthenticationService.getUserFromExternalSystemId(requestUser.getExternalSystemId());
				if (databaseUser != null) {
					// Clear Role
					requestUser.setRole(User.Role.USER);
					try {
						userAuthenticationService.updateUser(requestUser);
						log.log(Level.INFO,"Successful user update performed for id: " + requestUser.getId());
						User resultUser = userAuthenticationService.getUser(requestUser.getId());
						resultUser.setPassword("");
						return UserSerializer.getUserAsJSON(resultUser);
					} catch (AuthenticationException e) {
						e.printStackTrace();
					}
				} else {
					log.log(Level.WARNING, "Invalid userid used: " + requestUser.getExternalSystemId());
					throw new ResourceException(Reason.NOT_FOUND,"Invalid userid used: " + requestUser.getExternalSystemId());
				} 
				
			}
			// Reached after an AuthenticationException in either branch, or when the role or
			// external id does not match.
			log.log(Level.WARNING, "Error in parameters");
			throw new ResourceException(Reason.BAD_REQUEST,"Error in parameters");
		}
		
		@Override
		@Description("Delete user service")
		public JSONObject doDelete(HttpServletRequest req, String[] resources)
				throws ResourceException, JSONException {
			// Get logged in user
			User user =getUserFromRequest(req);
			// The captured path segment is the id of the account to delete.
			String username = resources[0];
			// ADMIN may delete any existing user.
			if (user != null && user.getRole() == User.Role.ADMIN) {
				User requestUser = userAuthenticationService.getUser(username);
				if (requestUser != null) {
					// The record was fetched before deletion so the deleted user can be returned,
					// password blanked.
					userAuthenticationService.deleteUser(username);
					log.log(Level.INFO,"Successful user delete performed for id: " + username);
					requestUser.setPassword("");
					 return UserSerializer.getUserAsJSON(requestUser);
				} else {
					log.log(Level.WARNING, "Invalid login used: " + username);
					throw new ResourceException(Reason.NOT_FOUND,"Invalid login used: " + username);
				}
			} else if (user.getRole() == User.Role.USER && user.getId().compareTo(username)==0){
				User requestUser = userAuthenticationService.getUser(username);
				if (requestUser != null) {
					userAuthenticationService.deleteUser(username);
					log.log(Level.INFO,"Successful user delete performed for id: " + username);
					requestUser.setPassword("");
					 return UserSerializer.getUserAsJSON(requestUser);
				} else {
					log.log(Level.WARNING, "Invalid login used: " + username);
					throw new ResourceException(Reason.NOT_FOUND,"Invalid login used: " + username);
				}
			}
			// Any other case returns an empty JSON object rather than an error.
			return new JSONObject();
		}
	}

	/**
	 * Builds the GET handler reporting provider information; it reads no service key.
	 */
	public ResourceHandler registerInfo(){
		InfoHandler handler = new InfoHandler();
		handler.setTenantId(userAuthenticationService.getTenantId());
		return handler;
	}

	/**
	 * Extends LoginHandler, so it also inherits that class's doPost; the annotation here lists
	 * only Get.
	 */
	@Operations(operations=Operation.Get)
	private class InfoHandler extends LoginHandler {
		@Override
		public String getResourceURI() {
			return "info";
		}
		
		@Override
		@Description("Return authentication information, e.g., realm-info")
		public JSONObject doGet(HttpServletRequest req, String[] resources)throws ResourceException, JSONException {
			UserAuthenticationProviderInfo info = userAuthenticationService.getUserAuthenticationProviderInfo();
			// Response shape is {"canDelegateLogin": ..., "externalInformation": ...}, both taken
			// from the provider info.
			return new JSONObject().put("canDelegateLogin", info.canDelegateLogin()).put("externalInformation", info.getExternalInformation());
		}		
	}
}
