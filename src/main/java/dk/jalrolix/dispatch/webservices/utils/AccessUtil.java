package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionModifierDecoder;
import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.SecureServletManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility class for getting information about current user and permissions and
 * audit log utilities.
 */
public class AccessUtil {

    // Logging
    private static final Logger log = Logger.getLogger(AccessUtil.class.getName());

    // Parameter name for resource group filter for search queries
    public static final String RESOURCE_GROUP_FILTER_PARAMETER = "resourcegroups";
    public static final String RESOURCE_ID_FILTER_PARAMETER = "resourceids";

    /**
     * System property controlling how page body resource-group selections are honoured
     * relative to the JWT-encoded selection on the session token.
     *
     * <p>Allowed values (parsed case-sensitively, default {@code never}):</p>
     * <ul>
     *   <li>{@code never} — body filter is the sole authority; JWT selection
     *       is audit-only.</li>
     *   <li>{@code ifPresent} — when the JWT carries a selection, it replaces
     *       the body filter entirely; otherwise the body filter is used.</li>
     *   <li>{@code always} — JWT selection is mandatory; absent JWT selection
     *       means no rows, body filter ignored.</li>
     * </ul>
     */
    public static final String JWT_MODE_PROPERTY = "dk.jalrolix.dispatch.webservice.jwtMode";

    /** Enforcement modes for reader resource-group scoping. */
    public enum JwtMode {
        never,
        ifPresent,
        always
    }

    // Service utility classes
    private UserAuthenticationService userAuthenticationService;
    private EmployeeService employeeService;
    private ResourceGroupTree resourceGroupTree;
    private AuditLogger auditLogger;
    private LinkedList<String> authenticationHeaderNames;
    private ResourceProvider<Role> roleProvider;
    private BiFunction<Class<? extends AbstractResource>, String, AbstractResource> sourceProvider;
    private final JwtMode jwtMode;

    /**
     * Initialize access utility.
     * 
     * @param userAuthenticationService
     *            used to resolve authentication token to actual user
     * @param employeeService
     *            resolve employee from user
     * @param roleProvider
     *            used to determine if user is admin
     * @param resourceGroupService
     *            used to determine resource groups for employee
     * @param sourceProvider
     *            used to fetch source resources of requests
     */
    public AccessUtil(UserAuthenticationService userAuthenticationService,
                      EmployeeService employeeService,
                      ResourceProvider<Role> roleProvider,
                      ResourceGroupService resourceGroupService,
                      BiFunction<Class<? extends AbstractResource>, String, AbstractResource> sourceProvider,
                      List<String> authenticationHeaderNames) {
        this(userAuthenticationService, employeeService, roleProvider,
                resourceGroupService, sourceProvider, authenticationHeaderNames, null);
    }

    /**
     * Full constructor that also accepts a {@link PropertyUtils} carrying
     * the {@link #JWT_MODE_PROPERTY} system property. {@code null} (and the
     * 6-arg constructor above) seeds the default {@link JwtMode#never}.
     */
    public AccessUtil(UserAuthenticationService userAuthenticationService,
                      EmployeeService employeeService,
                      ResourceProvider<Role> roleProvider,
                      ResourceGroupService resourceGroupService,
                      BiFunction<Class<? extends AbstractResource>, String, AbstractResource> sourceProvider,
                      List<String> authenticationHeaderNames,
                      PropertyUtils propertyUtils) {
        this.userAuthenticationService = userAuthenticationService;
        this.employeeService = employeeService;
        this.roleProvider = roleProvider;
        this.resourceGroupTree = new ResourceGroupTree(resourceGroupService);
        this.sourceProvider = sourceProvider;
        // Copied into a new list, so later changes to the caller's list do not change which
        // headers are read. A null list throws here.
        this.authenticationHeaderNames = new LinkedList<>(authenticationHeaderNames);
        this.auditLogger = new AuditLogger(employeeService);
        this.jwtMode = resolveJwtMode(propertyUtils);
    }

    /**
     * Read {@link #JWT_MODE_PROPERTY} from the supplied {@link PropertyUtils}
     * and map it onto the {@link JwtMode} enum. An unknown value falls back to
     * {@link JwtMode#never} and emits a WARNING. Missing {@code propertyUtils}
     * also defaults to {@code never}.
     */
    private static JwtMode resolveJwtMode(PropertyUtils propertyUtils) {
        String value = propertyUtils != null
                ? propertyUtils.getString(JWT_MODE_PROPERTY, JwtMode.never.name())
                : JwtMode.never.name();
        try {
            // valueOf is case-sensitive, so "Never", "IFPRESENT" or a blank value all take the
            // fallback below rather than failing construction.
            return JwtMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            log.log(Level.WARNING,
                    "Unknown jwtMode value ''{0}'', falling back to ''never''",
                    value);
            return JwtMode.never;
        }
    }
    
    /**
     * Returns null when the request carries no session token or the token cannot be resolved.
     * Otherwise the user lookup result is returned as is.
     */
    public User getUser(HttpServletRequest request) {
        String sessionToken = SecureServletManager.getSessionToken(request, this.authenticationHeaderNames);

	    if (sessionToken != null) {
    	    AuthenticationToken token = userAuthenticationService.getAuthenticationToken(sessionToken);
    	        
            if (token != null) {
    	        String userId = token.getUserId();
    	        User user = userAuthenticationService.getUser(userId);
    	        return user;
    	    }
	    }
	    
    	return null;
    }

    /**
     * Check if the supplied employee is admin.
     * 
     * @param employee
     *            the employee to check
     * @return true if employee is admin, false otherwise
     */
    public boolean isAdmin(Employee employee) {
        return RoleUtil.hasAdminProfile(roleProvider, employee);
    }
    
    /**
     * Get the employee for the authentication key used in a servlet request.
     * 
     * @param request
     *            the servlet request
     * @return the employee
     */
    public Employee getEmployee(HttpServletRequest request) {
        User user = getUser(request);
        return getEmployee(user);
    }

    /**
     * Get the resource group filtering strategy for the supplied request after
     * look at filter parameter, authentication of either user or system. The
     * null set is used to indicate no filter: use for system users and super
     * admins.
     *
     * @param request the servlet request
     * @return the filter with allowed resource group IDs or the null set to
     * indicate no filter or the empty set as a filter that allows no
     * resources
     */
    public Set<String> getAllowedResourceGroupsFilter(HttpServletRequest request) {
        return getAllowedResourceGroupsFilter(request, true);
    }

    /**
     * Get the resource group filtering strategy for the supplied request after
     * look at filter parameter, authentication of either user or system. The
     * null set is used to indicate no filter: use for system users and super
     * admins.
     * 
     * @param request
     *            the servlet request
     * @param allowEmptyRequest
     *            true to allow empty requests and have them resuls in all
     *            allowed resource groups for employee.
     * @return the filter with allowed resource group IDs or the null set to
     *         indicate no filter or the empty set as a filter that allows no
     *         resources
     */
    public Set<String> getAllowedResourceGroupsFilter(HttpServletRequest request, boolean allowEmptyRequest) {
        User user = getUser(request);
        Employee e = getEmployee(user);
        
        // Order matters: getEmployee returns null for system admins, so they can only be
        // recognised after the employee branch. Any other caller without an employee, including an
        // unauthenticated one, gets the empty set and sees no rows.
        if (e != null) {
            if (isAdmin(e)) {
                // Admins get the requested groups without intersecting them with their own groups.
                // A null result here means no filter at all.
                return getRequestedResourceGroups(request, e);
            } else {
                return getPermittedResourceGroups(request, e, allowEmptyRequest);
            }
        }
        
        if(user != null && User.isSystemAdmin(user)) {
            // Passing no employee suppresses the out-of-selection audit for system admins.
            return getRequestedResourceGroups(request, null);
        }
        
        return Set.of();
    }

    /**
     * Resolves the authentication token for the current request, or {@code null}
     * when no token is present or the token cannot be looked up through the
     * {@link UserAuthenticationService}.
     */
    private AuthenticationToken resolveTokenFromRequest(HttpServletRequest request) {
        String credential = SecureServletManager.getSessionToken(request, this.authenticationHeaderNames);
        return credential == null ? null : userAuthenticationService.getAuthenticationToken(credential);
    }

    /**
     * Compute the requested resource group selection for the supplied request and
     * employee. Honours {@link #JWT_MODE_PROPERTY} to decide which of the JWT and
     * body sources is authoritative:
     *
     * <ul>
     *   <li>{@link JwtMode#never} — body filter only.</li>
     *   <li>{@link JwtMode#ifPresent} — JWT selection replaces body when present;
     *       body filter used otherwise.</li>
     *   <li>{@link JwtMode#always} — JWT selection mandatory; absent or empty
     *       JWT selection yields the empty set (deny).</li>
     * </ul>
     *
     * @return the transitive resource-group set of the requested groups, or
     *         {@code null} when no filter was requested.
     */
    private Set<String> getRequestedResourceGroups(HttpServletRequest request, Employee e) {
        // The token's selection is copied into a new HashSet, so the audit diff and the switch
        // below never change the token's own set.
        Set<String> tokenGroups = Optional.ofNullable(resolveTokenFromRequest(request))
                .map(AuthenticationToken::getRgroupSelection)
                .filter(Objects::nonNull)
                .map(HashSet::new)
                .orElse(null);

        Set<String> queryParamGroups = getQueryParamResourceGroups(request);

        // Out-of-selection audit: any body requested group NOT in the JWT
        // selection is "out of selection" and worth recording. Suppressed
        // when there is no employee or no JWT selection to compare against.
        if (e != null && tokenGroups != null && queryParamGroups != null) {
            // Example: body {a,b,c} with JWT selection {b} logs {a,c}. This audit runs in every
            // mode, before the switch decides which source wins.
            HashSet<String> outOfSelection = new HashSet<>(queryParamGroups);
            tokenGroups.forEach(outOfSelection::remove);
            if (!outOfSelection.isEmpty()) {
                this.auditLogger.logOutOfSelectionAccess(e, outOfSelection, new HashSet<>(tokenGroups));
            }
        }

        Set<String> requested = switch (jwtMode) {
            case never -> queryParamGroups;
            case ifPresent -> tokenGroups != null ? tokenGroups : queryParamGroups;
            // An empty JWT selection also denies. It leads to an empty, non-null set below, so
            // callers cannot mistake it for "no filter".
            case always -> (tokenGroups == null || tokenGroups.isEmpty()) ? Set.of() : tokenGroups;
        };

        // Only never and ifPresent can reach here, and only when the body has no group parameter.
        if (requested == null) {
            return null;
        }
        Set<String> groupSet = new HashSet<>();
        // Each requested id is widened to its whole subtree, and all subtrees are collected into
        // one set. Example: requesting {a}, where a has child a1, gives {a, a1}.
        requested.forEach(id -> this.resourceGroupTree.fetchResourceGroupSubTree(id, groupSet));
        return groupSet;
    }

    /**
     * Parse the {@value #RESOURCE_GROUP_FILTER_PARAMETER} query parameter into a
     * requested resource-group set. Returns:
     * <ul>
     *   <li>{@code null} when the parameter is missing or blank — caller means "no filter, give me what I'm allowed";</li>
     *   <li>{@code Set.of()} when the parameters cannot be read — deny-all;</li>
     *   <li>Otherwise a set of the comma-separated, trimmed group ids.</li>
     * </ul>
     */
    private Set<String> getQueryParamResourceGroups(HttpServletRequest request) {
        try {
            Map<String, String> prop = ParameterMap.getParameterMap(request);
            String groups = prop.get(RESOURCE_GROUP_FILTER_PARAMETER);
            // A blank parameter means no filter, not deny. Entries are trimmed but empty entries
            // are kept: "a, ,b" gives {"a","","b"}.
            if (groups == null || groups.isBlank()) {
                return null;
            }
            return Stream.of(groups.split(","))
                    .map(String::trim)
                    .collect(Collectors.toSet());
        } catch (Exception ex) {
            log.log(Level.WARNING,
                    "Failed to parse resource group filter, defaulting to deny-all", ex);
            // Read failures deny everything, unlike getResourceIdsFilter, which returns no filter
            // on failure.
            return Set.of();
        }
    }

    /**
     * Test-only hook: returns the requested resource-group set from the
     * body / JWT sources, without applying the "is this within the user's
     * permitted groups" check that
     * {@link #getPermittedResourceGroups(HttpServletRequest, Employee, boolean)}
     * performs.
     *
     * <p>This method is package-private and must not be called from production
     * code — the permission check should not be bypassed.</p>
     */
    Set<String> getRequestedResourceGroupsForTesting(HttpServletRequest req) {
        return getRequestedResourceGroups(req, null);
    }

    /**
     * For non-admins, requested groups are cut down to the employee's permitted subtree, and
     * requests outside it are dropped without error. Example: requested {a, a1} and permitted {a1,
     * b} give {a1}. In always mode a missing JWT selection yields an empty set rather than null,
     * so allowEmptyRequest does not apply and the result is empty.
     */
    Set<String> getPermittedResourceGroups(HttpServletRequest request, Employee e,
	            boolean allowEmptyRequest) {
        Set<String> groups = getRequestedResourceGroups(request, e);
        if (groups != null) {
            Set<String> permitted = getUserResourceGroups(e);
            HashSet<String> retained = new HashSet<>(groups);
            retained.retainAll(permitted);
            return retained;
        }
        
        // No request at all: true grants every permitted group, false grants none.
        if(allowEmptyRequest) {
            return getUserResourceGroups(e);
        } else {
            return Set.of();
        }
    }
        
    /**
     * Get the resource id filtering strategy for the supplied request after
     * checking the filter parameter. The null set is used to indicate no filter.
     *
     * @param request the servlet request
     * @return the filter with allowed resource IDs or the null set to
     * indicate no filter or the empty set as a filter that allows no
     * resources
     */
    public Set<String> getResourceIdsFilter(HttpServletRequest request) {
        // Missing parameter gives null (no filter). A blank value or "-" gives the empty set
        // (match nothing). A read failure also gives null.
        try {
            Map<String, String> prop = ParameterMap.getParameterMap(request);
            String groups = prop.get(RESOURCE_ID_FILTER_PARAMETER);
            if(groups == null) {
                return null;
            } else if(groups.trim().isEmpty() || groups.equals("-")) {
                return Set.of();
            } else {
                // Unlike the group filter, empty entries are dropped: "x,,y" gives {"x","y"}.
                return Stream.of(groups.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toSet());
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Failed to parse resource id filter", e);
            return null;
        }
    }
    
    /**
     * Union of the subtrees of every group the employee belongs to.
     */
    private Set<String> getUserResourceGroups(Employee e) {
        Set<String> groups = new HashSet<String>();
        ResourceGroupUtil.getGroupIds(e).forEach(
                id -> this.resourceGroupTree.fetchResourceGroupSubTree(id, groups));
        return groups;
    }
    
    /**
     * Get the employee associated with the supplied user.
     * 
     * @param user
     *            the user to get employee for
     * @return the employee or null if none found or no such employee
     */
    public Employee getEmployee(User user) {
        // System admins never map to an employee, even if one exists with their external id.
        if(user != null && !User.isSystemAdmin(user)) {
            return employeeService.getResource(user.getExternalSystemId());
        }
        return null;         
    }

    public AuditLogger getAuditLogger() {
        return auditLogger;
    }
   
    /**
     * Get the VersionModifier represented by the current request.
     * 
     * @param v
     *            the version
     * @param user
     *            the user requesting the change
     * @return the VersionModifier encoded
     */
    public VersionModifier getVersionModifier(Version v, User user) {
        // Only the user recorded as the version's editor may decode its modifier. Any other user
        // gets a VersionException.
        if(!user.getExternalSystemId().equals(v.getEditorId())) {
            throw new VersionException("Version modifier=" + v.getEditorId() +
                    " does not match user=" + user.getExternalSystemId());
        }
        
        VersionModifier vm = VersionModifierDecoder.decode(v);
        return vm;
    }

    /**
     * Get the source resource of the given type and id.
     * 
     * @param sourceType the type of the source
     * @param sourceId the external system id of the source document
     * @return the source resource
     */
    public AbstractResource getResourceById(Class<? extends AbstractResource> sourceType, String sourceId) {
        // Delegates to the provider given at construction. No audit or permission check happens
        // here.
        return sourceProvider.apply(sourceType, sourceId);
    }

}
