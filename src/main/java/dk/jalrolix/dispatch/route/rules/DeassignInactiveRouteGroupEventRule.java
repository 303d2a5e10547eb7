/*
 * Removes a deleted route group from each route that references it by rewriting that route's route
 * group property through the route service. Groups that are only inactive, not deleted, are left
 * alone.
 */
package dk.jalrolix.dispatch.route.rules;

import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeassignInactiveRouteGroupEventRule extends AbstractResourceEventRule {

	private final ResourceEventHandler<RouteGroup> routeGroupHandler;
	private final RouteService routeService;

	public DeassignInactiveRouteGroupEventRule(RouteService routeService) {
		this.routeGroupHandler = (source, event) -> handle(event);
		this.routeService = routeService;
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler<>(RouteGroup.class, routeGroupHandler));
	}

	private void handle(VersionUpdateEvent<RouteGroup> e) {
		if (e.getValue().getVersion().isDeleted()) {

			for (Route r : routeService.getResources()) {

				// A mutable copy of the route's group references. remove compares with a reference
				// built from the group id, drops only the first match and returns false when there
				// is none, so such routes are skipped. For example, [G1, G2] with G1 deleted
				// writes [G2].
				List<ResourceReference> groups = new LinkedList<>(RouteGroupUtil.getRouteGroups(r));

				if (groups.remove(new ResourceReference(e.getValue().getResource().getId()))) {

					VersionModifier vm = routeService.getVersionModifierFactory().getVersionModifier(r, e.getValue().getVersion());

					// RouteGroupUtil fills the map from the remaining groups, and it is sent as
					// one property update.
					Map<String, String> propertyUpdate = new TreeMap<>();
					RouteGroupUtil.setRouteGroupProperty(propertyUpdate, groups);
					routeService.addResourceProperties(r.getId(), propertyUpdate, vm);
				}
			}
		}
	}
}
