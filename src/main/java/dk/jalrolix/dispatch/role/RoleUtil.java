package dk.jalrolix.dispatch.role;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.impl.RoleServiceImpl;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class RoleUtil
{
	/**
	 * The property key holding the role references of a resource.
	 */
	public final static String PROPERTY_ROLE 			= RoleService.ROLE_PROPERTYSET;

	/**
	 * One instance is shared by every caller, so it must keep no per-tenant state.
	 */
	@MultiTenantSafe
	public final static ResourceReferenceUtil util 		= new ResourceReferenceUtil(PROPERTY_ROLE);
	
	public static RoleService getRoleService( PropertyService propertyService )
	{
		return new RoleServiceImpl(propertyService);
	}

	public static ResourceProvider<Role> getRoleProvider( PropertyService propertyService )
	{
		return getRoleService(propertyService);
	}

	/**
	 * True when one of the employee's roles has the "admin" profile; a null employee has none.
	 */
	public static boolean hasAdminProfile( ResourceProvider<Role> roleProvider, AbstractResource employee )
	{
		return employee != null && getRoles(employee).stream()
				.map(ResourceReference::getReferenceId)
				.map(roleProvider::getResource)
				.filter(Objects::nonNull)
				.anyMatch(role -> hasValidProfiles(role, List.of("admin")));
	}

	public static Set<ResourceReference> getRoles(AbstractResource resource)
	{
		return util.getResourceReferences(resource);
	}
	
	/**
	 * Despite the name, this reads the role references stored under PROPERTY_ROLE, not the
	 * profiles property of a role.
	 */
	public static Set<ResourceReference> getProfiles( Map<String, String> properties)
	{
		return ResourceReferenceUtil.getResourceReferences(properties.get(PROPERTY_ROLE));
	}
	
	private static boolean hasAnyRole( Employee employee, Set<ResourceReference> roles)
	{
		return myHasAnyRole(employee, roles.stream().map(ResourceReference::getReferenceId).collect(Collectors.toSet()));
	}
	
	public static boolean hasAnyRole( Employee employee, String... roles )
	{
		// Set.of rejects duplicate and null arguments, so naming the same role twice throws
		// IllegalArgumentException.
		return myHasAnyRole(employee, Set.of(roles));
	}
	
	/**
	 * True when at least one of the employee's role reference ids is in roles; an empty set always
	 * gives false.
	 */
	private static boolean myHasAnyRole( Employee employee, Set<String> roles)
	{
		return getRoles(employee).stream()
				.map(ResourceReference::getReferenceId)
				.filter(roles::contains)
				.findAny().isPresent();
	}
	
	/**
	 * References whose id no longer resolves to a role are dropped rather than returned as null.
	 */
	public static List<Role> getRoles( RoleService roleService, AbstractResource employee )
	{
		// return all roles for a given employee
		return getRoles(employee).stream()
				.map(ResourceReference::getReferenceId)
				.map(roleService::getResource)
				.filter(Objects::nonNull)
				.toList();
	}
	
	// get the profiles of the role
	private static Set<String> getProfiles( Role role)
	{
		// fetch the profiles property from the role and split it into a set, then return it
		return Optional.ofNullable(role.getProperty(Role.PROPERTY_ID_PROFILES))
				.map(p -> Arrays.stream(p.split(",")).collect(Collectors.toSet()))
				.orElse(Set.of());
	}
	
	/**
	 * Union of profiles over all resolvable roles of the employee; profile names are compared
	 * exactly as split.
	 */
	private static Set<String> getProfiles( RoleService roleService, AbstractResource employee)
	{
		
		// get roles of employee
		Set<String> userProfiles = getRoles(employee).stream()
											.map(ResourceReference::getReferenceId)
											.map(roleService::getResource)
											.filter(Objects::nonNull)
											.map(RoleUtil::getProfiles)
											.flatMap(l -> l.stream())
											.collect(Collectors.toSet());
		
		// get set of profiles (strings) for the employee and return it
		return userProfiles;
		
	}

	
	/**
	 * A null employee is never valid.
	 */
	public static boolean hasValidProfiles( RoleService roleService, AbstractResource employee, List<String> validProfiles)
	{
		if(employee != null)
		{
			// get set of profiles (strings) for the employee
			Set<String> userProfiles = getProfiles(roleService, employee);
			
			// check if list of valid profiles contains any of the userProfiles
			return userProfiles.stream().anyMatch(validProfiles::contains);
		}	
		return false;
	}
	
	/**
	 * A profiles value listing the same profile twice, such as "user,user", counts that profile
	 * once.
	 */
	public static boolean hasValidProfiles( Role role, List<String> validProfiles)
	{
		// get set of profiles (strings) for the role
		Set<String> userProfiles = getProfiles(role);

		// check if set of profiles contains any of the valid profiles
		return userProfiles.stream().anyMatch(validProfiles::contains);
	}
	
	
	
	
	
	/**
	 * An attribute with no role references is open to everyone; otherwise the employee needs at
	 * least one listed role.
	 */
	public static boolean hasAccess( Employee employee, ResourceAttribute<?> attribute )
	{
		Set<ResourceReference> roles = getProfiles(attribute.getProperties());
		if(!roles.isEmpty())
			return hasAnyRole(employee, roles);	
		return true;
	}

	/**
	 * True when the role has one of the given profiles.
	 */
	public static boolean hasAnyProfile( Role role, List<String> profiles)
	{
		return hasValidProfiles(role, profiles);
	}

	/**
	 * Compares raw strings: changed when both are set and differ, or only one is set; reordered
	 * roles count as changed.
	 */
	public static boolean rolesChanged(AbstractResource prev, AbstractResource current)
	{
		String s1 = prev.getProperty(PROPERTY_ROLE), s2 = current.getProperty(PROPERTY_ROLE);
		return  ( s1 != null && s2 != null && !s1.equals(s2) ) || ( s1 == null ) != ( s2 == null );
	}
	
	public static void setRole(Map<String, String> prop, String role)
	{
		prop.put(PROPERTY_ROLE, role);
	}

	/**
	 * Same comparison as rolesChanged, on the profiles property of a role.
	 */
	public static boolean profilesChanged(Role prev, Role current)
	{
		String s1 = prev.getProperty(Role.PROPERTY_ID_PROFILES), s2 = current.getProperty(Role.PROPERTY_ID_PROFILES);
		return  ( s1 != null && s2 != null && !s1.equals(s2) ) || ( s1 == null ) != ( s2 == null );
	}

}
