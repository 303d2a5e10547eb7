/*
 * Works out who is calling a web service and which resource groups that caller may see. Each
 * request is resolved through its service key, looked up under the configured parameter names, to
 * a ServiceKey and then a User. A user whose external system id is "System administrator" counts
 * as admin; any other user is mapped to an Employee by that id. getAllowedResourceGroupsFilter
 * combines the groups named in the request with the employee's own groups, both expanded to their
 * subtrees through one shared ResourceGroupTree. The class also owns the AuditLogger that handlers
 * fetch through getAuditLogger.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.au.perpos.core.userauthentication.ServiceKey;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.SecureServletManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class AccessUtil {

	/**
	 * Request parameter holding a comma-separated list of resource group ids, e.g. "a, b".
	 */
	public static final String RESOURCE_GROUP_FILTER_PARAMETER = "resourcegroups";

	private UserAuthenticationService userAuthenticationService;
	private EmployeeService employeeService;
	private ResourceGroupTree resourceGroupTree;

	private AuditLogger auditLogger;

	/**
	 * Parameter names under which the service key may be sent; a copy of the list given to the
	 * constructor.
	 */
	private LinkedList<String> serviceKeyNames;

	public AccessUtil(UserAuthenticationService userAuthenticationService, EmployeeService employeeService,
			ResourceGroupService resourceGroupService, List<String> authenicationKeysNames) {
		this.userAuthenticationService = userAuthenticationService;
		this.employeeService = employeeService;
		// The tree is built once here and reused for every subtree expansion below.
		this.resourceGroupTree = new ResourceGroupTree(resourceGroupService);
		this.serviceKeyNames = new LinkedList<>(authenicationKeysNames);

		this.auditLogger = new AuditLogger(employeeService);
	}

	/**
	 * True only when the request carries a service key that resolves to a user whose external
	 * system id is exactly "System administrator"; a missing or unknown key gives false.
	 */
	public boolean isAdmin(HttpServletRequest request) {
		String serviceKeyParam = SecureServletManager.getServiceKey(request, this.serviceKeyNames);
		if (serviceKeyParam != null) {
			ServiceKey serviceKey = userAuthenticationService.getServiceKey(serviceKeyParam);
			if (serviceKey != null) {
				String userId = serviceKey.getUserId();
				User user = userAuthenticationService.getUser(userId);
				return user.getExternalSystemId().equals("System administrator");
			}
		}

		return false;
	}

	/**
	 * Returns null when no service key is sent, when the key is unknown, or when it belongs to the
	 * administrator user, so a null result alone does not tell an admin from an anonymous caller.
	 */
	public Employee getEmployee(HttpServletRequest request) {
		String serviceKeyParam = SecureServletManager.getServiceKey(request, this.serviceKeyNames);
		if (serviceKeyParam != null) {
			ServiceKey serviceKey = userAuthenticationService.getServiceKey(serviceKeyParam);
			if (serviceKey != null) {
				return getEmployee(serviceKey.getUserId());
			}
		}

		return null;
	}

	/**
	 * Employee path, after subtree expansion: requested {a} with user groups {a, b} gives {a};
	 * nothing requested gives {a, b}; requested {c} gives an empty set. Admin path: requested
	 * groups are returned unfiltered, and nothing requested gives an empty set. Any other caller
	 * also gets an empty set.
	 */
	public Set<String> getAllowedResourceGroupsFilter(HttpServletRequest request) {

		HashSet<String> groups = new HashSet<>();

		Employee e = getEmployee(request);

		if (e != null) {

			//get resource groups specified in URL
			groups.addAll(this.getRequestedResourceGroups(request));

			//get resource groups the user belongs to.
			Set<String> userGroups = this.getUserResourceGroups(e);

			if (userGroups != null) {
				if (groups.isEmpty()) {
					groups.addAll(userGroups);
				}
				else {
					// Because of the intersection, naming groups outside the employee's own
					// subtrees adds nothing to the result.
					groups.retainAll(userGroups);
				}
			}
		}
		else if (isAdmin(request)) {
			//ok, admin is allowed to access all resource groups.
			groups.addAll(this.getRequestedResourceGroups(request));
		}

		return groups;
	}

	/**
	 * Splits the parameter on commas, trims each id and adds every id's subtree into one set; a
	 * missing or blank parameter, or any exception while reading parameters, yields an empty
	 * immutable set.
	 */
	private Set<String> getRequestedResourceGroups(HttpServletRequest request) {
		try {
			Map<String, String> prop = ParameterMap.getParameterMap(request);
			String groups = prop.get(RESOURCE_GROUP_FILTER_PARAMETER);
			if (groups != null) {
				if (!groups.trim().isEmpty()) {
					Set<String> groupSet = new HashSet<>();

					Stream.of(groups.split(",")).map(String::trim).forEach(id -> {
						this.resourceGroupTree.fetchResourceGroupSubTree(id, groupSet);
					});

					return groupSet;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return Collections.emptySet();
	}

	/**
	 * Collects the subtree of every group the employee is assigned to, so membership in a group
	 * also covers the groups fetched into its subtree.
	 */
	private Set<String> getUserResourceGroups(Employee e) {
		Set<String> groups = new HashSet<>();

		ResourceGroupUtil.getGroupIds(e).forEach(id -> {
			this.resourceGroupTree.fetchResourceGroupSubTree(id, groups);
		});

		return groups;
	}

	/**
	 * The administrator user is excluded here, so it never maps to an Employee; other users are
	 * looked up in EmployeeService by their external system id.
	 */
	private Employee getEmployee(String userId) {
		User user = userAuthenticationService.getUser(userId);
		if (user != null && !user.getExternalSystemId().equals("System administrator")) {
			return this.employeeService.getResource(user.getExternalSystemId());
		}

		return null;
	}

	public AuditLogger getAuditLogger() {
		return this.auditLogger;
	}
}
