/*
 * Static helpers for planning operations. They build a service backed by a property service,
 * create operations at the null version, and resolve a resource's planning-profile references into
 * profiles through a shared reference helper.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.planning.impl.PlanningOperationServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PlanningOperationUtil {

	/**
	 * One shared helper that reads references stored under PlanningOperation.PLANNING_PROFILES.
	 */
	@MultiTenantSafe
	public final static ResourceReferenceUtil util = new ResourceReferenceUtil(PlanningOperation.PLANNING_PROFILES);

	public static PlanningOperationService getPlanningOperationService(PropertyService propertyService) {
		return new PlanningOperationServiceImpl(propertyService);
	}

	/**
	 * Creates an operation at the null version, so it has not yet been stored through a service.
	 */
	public static PlanningOperation createPlanningOperation(String id, String name, Map<String, String> prop) {
		return new PlanningOperation(id, name, prop, Version.getNullVersion());
	}

	public static Set<ResourceReference> getPlanningProfiles(AbstractResource r) {
		return util.getResourceReferences(r);
	}

	/**
	 * Maps each reference to its id and looks it up in the profile service. References whose
	 * lookup returns null are dropped, so the result can be shorter than the reference set. Its
	 * order follows the set's iteration order, and Stream.toList returns an unmodifiable list.
	 */
	public static List<PlanningProfile> getPlanningProfiles(PlanningProfileService planningProfileService, AbstractResource employee) {
		return getPlanningProfiles(employee).stream()
			.map(ResourceReference::getReferenceId)
			.map(planningProfileService::getResource)
			.filter(Objects::nonNull)
			.toList();
	}
}
