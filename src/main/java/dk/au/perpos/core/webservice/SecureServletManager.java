package dk.au.perpos.core.webservice;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.webservice.auth.UserAuthenticationServlet;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class SecureServletManager extends ServletManager {
	private EmployeeService employeeService;
	private ResourceProvider<Role> roleService;
	private final UserAuthenticationService userAuthenticationService;

	static public String getSessionToken(HttpServletRequest req, List<String> serviceKeyNames) {
		return serviceKeyNames.stream()
				.map(req::getHeader).filter(Objects::nonNull).filter(h -> !h.isEmpty())
				.findFirst().orElse(null);
	}

	private boolean authenticationRequired = true;
	private boolean logUserAccess = true;
	private boolean allowCreateUser = false;
	private boolean allowPasswordReset = false;
	private boolean unsecureReported = false;
	private final Map<String, Long> loggedServiceKeys = new ConcurrentHashMap<>();
	private static final long serialVersionUID = 1L;

	public void setAuthenticationRequired(boolean authenticationRequired) {
		this.authenticationRequired = authenticationRequired;
		unsecureReported = false;
	}

	public void setLogUserAccess(boolean logUserAccess) {
		this.logUserAccess = logUserAccess;
	}

	/**
	 * Create a secure servlet manager, which secures access to servlets using service keys
	 *
	 * @param servletRegistry The servlet registry to be used
	 * @param root The root path on which the service is to be registered
	 * @param userAuthenticationService The service used to validate users and keys
	 * @param authenicationKeysNames The names of the HTTP header fields which may contain the service key
	 * @param accessController Supplier with a method which tells if the root path is accessible
	 * @param propertyUtils The tenant's settings
	 */
	public SecureServletManager(ServletRegistry servletRegistry, String root,
			UserAuthenticationService userAuthenticationService, List<String> authenicationKeysNames,
			Supplier<Boolean> accessController, PropertyUtils propertyUtils) {
		super(servletRegistry, root, authenicationKeysNames, accessController, propertyUtils);
		this.userAuthenticationService = userAuthenticationService;
		logUserAccess = Boolean.parseBoolean(System.getProperty("dk.au.perpos.core.webservice.loguseraccess", Boolean.toString(logUserAccess)));
		allowCreateUser = Boolean.parseBoolean(System.getProperty("dk.au.perpos.core.webservice.createuser", Boolean.toString(allowCreateUser)));
		allowPasswordReset = Boolean.parseBoolean(System.getProperty("dk.au.perpos.core.webservice.resetpassword", Boolean.toString(allowPasswordReset)));
		sessionLifeTime = Integer.parseInt(System.getProperty("dk.au.perpos.core.webservice.sessiontimeout", "1800000"));

		log.config("dk.au.perpos.core.webservice.createuser=" + allowCreateUser);
		log.config("dk.au.perpos.core.webservice.resetpassword=" + allowPasswordReset);
		log.config("dk.au.perpos.core.webservice.sessiontimeout=" + sessionLifeTime);

	}
	
	/**
	 * Create a secure servlet manager, which secures access to servlets using service keys
	 *
	 * @param servletRegistry The servlet registry to be used
	 * @param root The root path on which the service is to be registered
	 * @param userAuthenticationService The service used to validate users and keys
	 * @param authenicationKeysNames The names of the HTTP header fields which may contain the service key
	 * @param accessController Supplier with a method which tells if the root path is accessible
	 * @param employeeService To access the employees
	 * @param roleService To access the employee's roles
	 * @param propertyUtils The tenant's settings
	 */
	public SecureServletManager(ServletRegistry servletRegistry, String root,
			UserAuthenticationService userAuthenticationService, List<String> authenicationKeysNames,
			Supplier<Boolean> accessController, EmployeeService employeeService, ResourceProvider<Role> roleService,
			PropertyUtils propertyUtils) {
		this(servletRegistry, root, userAuthenticationService, authenicationKeysNames, accessController, propertyUtils);
		this.employeeService = employeeService;
		this.roleService = roleService;
	}
	
	@Override
	protected boolean hasAccessToScope(String userId, ResourceHandler resourceHandler, ResourceHandler.Operation operation, String[] scope) {
		if (employeeService != null && roleService != null) {
			// Get the external id for the employee.
			User user = userAuthenticationService.getUser(userId);
			if (user == null) {
				return false;
			}
			
			if (user.getExternalSystemId().equals("System administrator")) {
				// System administrator has access to everything
				return true;
			}
			
			Employee employee = employeeService.getResource(user.getExternalSystemId());
			
			if (operation == ResourceHandler.Operation.Put || operation == ResourceHandler.Operation.Delete) {
				// Modifying operations require a role with the "*" scope
				return RoleUtil.getRoles(employee)
					.stream()
					.map(ResourceReference::getReferenceId)
					.map(roleService::getResource)
					.map((r) -> r.getProperty("scope"))
					.filter(Objects::nonNull)
					.map(String::trim)
					.anyMatch(given -> "*".equals(given));
			}
			
			return true;
		} else {
			return super.hasAccessToScope(userId, resourceHandler, operation, scope);
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String serviceKeyParam = getSessionToken(req, serviceKeyNames);

		AuthenticationToken serviceKey = userAuthenticationService.getAuthenticationToken(serviceKeyParam);
		if (isValid(serviceKey)) {
			// A JWT near its expiry is rolled; the client takes the new one from this header.
			String refreshed = serviceKey != null ? userAuthenticationService.refreshJwt(serviceKey) : null;
			if (refreshed != null) {
				resp.setHeader(AuthenticationTokenUtil.getRefreshHeaderName(), refreshed);
			}
			if (authenticationRequired) {
				if (logUserAccess) {
					long now = System.currentTimeMillis();
					if (now - serviceKey.getLastActivity() > Math.max(60000, sessionLifeTime / 2)) {
						// Update last activity since we are using it
						userAuthenticationService.updateLastActivity(serviceKey.getUserId(), serviceKey.getId());
					}					
				}
			} else {
				if (!unsecureReported) {
					unsecureReported = true;
					log.log(Level.WARNING, "Authentication is disabled");
				}
			}

			super.service(req, resp);

		} else if (req.getRequestURI().startsWith(root+"/info")) {
			super.service(req, resp);
			
		} else if (req.getRequestURI().startsWith(root+"/login")) {
			super.service(req, resp);

		} else if (req.getRequestURI().startsWith(root+"/auth/exchange")) {
			// Login through an identity provider
			super.service(req, resp);
			
		} else if (req.getRequestURI().startsWith(root+"/createuser") && allowCreateUser) {
			super.service(req, resp);
		} else if (req.getRequestURI().startsWith(root+"/resetpassword") && allowPasswordReset) {
			super.service(req, resp);
			
		} else if (req.getMethod().equals("OPTIONS")) {
			// Not secure
			super.service(req, resp);
		} else {
			long now = System.currentTimeMillis();
			// Log either once every thirty minutes or for each new service key
			if (serviceKey != null && (!loggedServiceKeys.containsKey(serviceKey.getId()) || now - loggedServiceKeys.get(serviceKey.getId()) > 1800000)) {
				loggedServiceKeys.put(serviceKey.getId(), now);
				log.log(Level.INFO, "Invalid service key used. serviceKey="+serviceKey);
			}

			setAccessControllAllow(resp);
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.flushBuffer();	
		}
	}

	@Override
	protected String getUserId(HttpServletRequest req) {
		String serviceKeyParam = getSessionToken(req, serviceKeyNames);
		AuthenticationToken serviceKey = userAuthenticationService.getAuthenticationToken(serviceKeyParam);
		return serviceKey != null ? serviceKey.getUserId() : null;
	}

	@Override
	protected String getUserInfo(HttpServletRequest req) {
		String serviceKeyParam = getSessionToken(req, serviceKeyNames);
		AuthenticationToken serviceKey = userAuthenticationService.getAuthenticationToken(serviceKeyParam);
		
		// Get the associated user's external system id to put in UserInfo
		User u = userAuthenticationService.getUser(serviceKey.getUserId());
		
		return serviceKey.getUserId()+":"+(u != null ? u.getExternalSystemId() : "no external id found");
	}

	private final int sessionLifeTime;

	/**
	 * See if a session token is still valid; a JWT was checked for expiry when it was validated.
	 * @param serviceKey The token to check
	 * @return true if key is valid, false otherwise
	 */
	private boolean isValid(AuthenticationToken serviceKey) {
		long now = (new java.util.Date()).getTime();

		if (!authenticationRequired) {
			return true;
		} else if (serviceKey != null && serviceKey.getState() == User.State.ACTIVE) {
			if (sessionLifeTime <= 0 || !serviceKey.isOpaque()) {
				return true; //Session time is not allowed to expire / be timed out.
			}
			
			return serviceKey.getLastActivity() > now - sessionLifeTime;
		} else {
			return false;
		}
	}

	public static SecureServletManager setupAuthenticationServletManager(ServletRegistry servletRegistry,
			String root, UserAuthenticationService userAuthenticationService, Logger log, List<String> authenicationKeysNames,
			PropertyUtils propertyUtils) {


		try {
			try {
				SecureServletManager authenticationServletManager = new SecureServletManager(servletRegistry, "/"+UrlTools.combine(root,
						"authentication"), userAuthenticationService, authenicationKeysNames, () -> false, propertyUtils);

				log.log(Level.INFO, "Register user authentication servlet");
				UserAuthenticationServlet aus = new UserAuthenticationServlet(log, userAuthenticationService, authenicationKeysNames);
				authenticationServletManager.addResourceManager(aus.registerInfo());
				authenticationServletManager.addResourceManager(aus.registerLogin());
				authenticationServletManager.addResourceManager(aus.registerUser());
				authenticationServletManager.addResourceManager(aus.registerCreateUser());
				authenticationServletManager.addResourceManager(aus.registerServiceKey());
				authenticationServletManager.addResourceManager(aus.registerExternalSystemId());
				authenticationServletManager.addResourceManager(aus.registerLogout());
				authenticationServletManager.addResourceManager(aus.registerResetPassword());
				authenticationServletManager.addResourceManager(aus.registerExchange());
				authenticationServletManager.addResourceManager(aus.registerLink());

				return authenticationServletManager;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} catch (Exception ex) {
			log.severe("Exception: "+ex.getMessage());
			ex.printStackTrace();
			return null;
		}

	}
}
