/*
 * Handles a POST that re-issues a logged-in user's JWT so that it carries a chosen list of
 * resource-group ids. The handler from registerSelectRgroups reads the credential from the first
 * non-empty header among the configured key names and resolves it to a token and then a user. It
 * parses the rgroups form field and, for users who are not admins, checks each requested id
 * against the sub-trees of the employee's own groups. The new token goes back under every
 * configured key name, next to the user's JSON with the password blanked, so that one key-name
 * list drives both header lookup and response shape.
 */
package dk.jalrolix.dispatch.webservices.auth;

import com.auth0.jwt.JWT;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.UserSerializer;
import dk.au.perpos.core.userauthentication.jwt.JwtValidator;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RgroupSelectionServlet {

	private final Logger log;
	private final UserAuthenticationService userAuthenticationService;
	private final EmployeeService employeeService;
	private final ResourceProvider<Role> roleProvider;
	/**
	 * Built once in the constructor and reused by every request to compute permitted sets.
	 */
	private final ResourceGroupTree resourceGroupTree;
	/**
	 * Order matters, because header lookup returns the value of the first name here that has a
	 * non-empty header.
	 */
	private final List<String> authenticationKeysNames;

	public RgroupSelectionServlet(Logger log,
			UserAuthenticationService userAuthenticationService,
			EmployeeService employeeService,
			ResourceProvider<Role> roleProvider,
			ResourceGroupService resourceGroupService,
			List<String> authenticationKeysNames) {
		this.log = log;
		this.userAuthenticationService = userAuthenticationService;
		this.employeeService = employeeService;
		this.roleProvider = roleProvider;
		this.resourceGroupTree = new ResourceGroupTree(resourceGroupService);
		// The list is copied, so later changes to the caller's list do not affect header lookup or
		// response keys.
		this.authenticationKeysNames = List.copyOf(authenticationKeysNames);
	}

	public ResourceHandler registerSelectRgroups() {
		SelectRgroupsHandler handler = new SelectRgroupsHandler();
		// The tenant id is read once, when the handler is registered, not on each request.
		handler.setTenantId(userAuthenticationService.getTenantId());
		return handler;
	}

	@Operations(operations = {ResourceHandler.Operation.Post})
	public class SelectRgroupsHandler extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "auth/select-rgroups";
		}

		@Override
		@Description("Re-issue the server JWT with a resource-group selection from the picker")
		@Parameters(parameters = {
			@Parameter(name = "rgroups", description = "Comma-separated resource group ids; may be empty")
		})
		public JSONObject doPost(HttpServletRequest req, String[] resources)
				throws ResourceException, JSONException {
			// An absent or empty credential is reported as NOT_FOUND ("Not logged in"), not as
			// BAD_REQUEST.
			String credential = headerCredential(req);
			if (credential == null || credential.isEmpty()) {
				throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Not logged in.");
			}
			// Only JWT credentials can be re-issued, so other credential formats fail here before
			// any token lookup.
			if (!JwtValidator.looksLikeJwt(credential)) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"jwt_required\",\"error_description\":\"select-rgroups requires a JWT credential\"}");
			}
			AuthenticationToken token = userAuthenticationService.getAuthenticationToken(credential);
			if (token == null) {
				throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Invalid session token");
			}
			User user = userAuthenticationService.getUser(token.getUserId());
			if (user == null) {
				throw new ResourceException(ResourceException.Reason.NOT_FOUND, "User not found for token");
			}

			Map<String, String> prop = ParameterMap.getPostParameterMap(req);
			// An absent field becomes an empty string and then an empty list. That list passes the
			// permitted check trivially and is still handed to reissue.
			String rgroupsCsv = prop.getOrDefault("rgroups", "");
			List<String> requested = parseCsv(rgroupsCsv);

			// System admins and ADMIN-role users skip both the employee lookup and the
			// permitted-set check.
			if (!isAdminWithoutEmployeeLookup(user)) {
				Employee e = employeeService.getResource(user.getExternalSystemId());
				if (e == null) {
					throw new ResourceException(ResourceException.Reason.NOT_FOUND, "Employee not found for user");
				}
				// Admin-profile users are trusted to submit any rgroups; everyone
				// else is constrained to the permitted set computed from their
				// logged-in employee's group ids and the resource group tree.
				if (!RoleUtil.hasAdminProfile(roleProvider, e)) {
					Set<String> permitted = computePermittedSet(e);
					// Example: requested [a, b, a] with permitted {a, c} leaves rejected {b}. The
					// linked set keeps the request order for the log and the error text, and it
					// collapses duplicates.
					Set<String> rejected = new LinkedHashSet<>(requested);
					rejected.removeAll(permitted);
					if (!rejected.isEmpty()) {
						log.log(Level.INFO,
								"rgroups_rejected userId={0} rejected={1} permittedSize={2}",
								new Object[]{
									AuthenticationTokenUtil.sanitizeForLog(user.getId()),
									AuthenticationTokenUtil.sanitizeForLog(rejected),
									permitted.size()
								});
						throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
								"{\"error\":\"invalid_rgroup_selection\",\"error_description\":\"rgroups "
								+ rejected + " are not in the user's permitted set\"}");
					}
				}
			}

			// A null result means the service will not issue JWTs, and it is mapped to the same
			// jwt_required error code used for non-JWT credentials.
			Pair<User, String> reissued = userAuthenticationService.reissueJwtWithRgroups(user, requested);
			if (reissued == null) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"{\"error\":\"jwt_required\",\"error_description\":\"JWT issuance is disabled\"}");
			}
			// The token is decoded without verification only to read its jti for the audit log
			// line.
			String newJti = JWT.decode(reissued.getSecond()).getId();
			log.log(Level.INFO,
					"rgroups_selected userId={0} new_jti={1} old_jti={2} count={3} rgroups={4}",
					new Object[]{
						AuthenticationTokenUtil.sanitizeForLog(user.getId()),
						newJti,
						token.getId(),
						requested.size(),
						AuthenticationTokenUtil.sanitizeForLog(requested)
					});

			JSONObject response = new JSONObject();
			// The same new token string is written under each configured key name.
			for (String k : authenticationKeysNames) {
				response.put(k, reissued.getSecond());
			}
			User u = reissued.getFirst();
			// The password is blanked on the returned user object before it is serialized into the
			// response.
			u.setPassword("");
			response.put("user", UserSerializer.getUserAsJSON(u));
			return response;
		}
	}

	private String headerCredential(HttpServletRequest req) {
		for (String name : authenticationKeysNames) {
			String v = req.getHeader(name);
			if (v != null && !v.isEmpty()) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Users for whom this returns true never need a matching Employee record.
	 */
	private static boolean isAdminWithoutEmployeeLookup(User user) {
		if (user == null) {
			return false;
		}
		if (User.isSystemAdmin(user)) {
			return true;
		}
		// Any role other than ADMIN, including a null role, falls through to the employee-based
		// check.
		return user.getRole() == User.Role.ADMIN;
	}

	private Set<String> computePermittedSet(Employee e) {
		Set<String> groups = new HashSet<>();
		// Each group's sub-tree is added into the one shared set, so the result is the union over
		// all the employee's groups, with overlaps merged.
		ResourceGroupUtil.getGroupIds(e).forEach(id -> resourceGroupTree.fetchResourceGroupSubTree(id, groups));
		return groups;
	}

	private static List<String> parseCsv(String csv) {
		if (csv == null || csv.isEmpty()) {
			return Collections.emptyList();
		}
		// Example: " a, ,b " splits into [" a", " ", "b "], trims to [a, "", b] and filters to [a,
		// b]; the result list is unmodifiable.
		return Arrays.stream(csv.split(","))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.toList();
	}
}
