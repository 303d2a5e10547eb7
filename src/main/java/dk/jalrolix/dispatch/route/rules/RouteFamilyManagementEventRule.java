/*
 * Reacts to route version updates to keep a parent route and its child routes in step. handleRoute
 * first decides whether the updated route is a parent. For a parent, it copies tracked properties
 * to the children when they changed, adjusts how many children are active when the requested count
 * changed, records any new child ids on the parent through the event, and submits all child
 * updates in one batch. For a child in the Created state, it pulls the tracked properties and the
 * name from its parent into the event. Child updates use version modifiers built from the parent's
 * version.
 */
package dk.jalrolix.dispatch.route.rules;

import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

public class RouteFamilyManagementEventRule extends AbstractResourceEventRule {

	/**
	 * These are the properties mirrored from a parent onto its children. updateNeeded compares
	 * only this set, so a change to any other property on the parent never reaches the children.
	 */
	private static final Set<String> COPY_PROPERTIES = Set.of("name", "color", "location",
			"rgroup", "transportMode", "groups", "serviceCenter", "room",
			"ActiveOnDayGroups");

	/**
	 * This handler is registered for Route in getResourceHandlers and ignores the event source.
	 */
	private final ResourceEventHandler<Route> routeHandler = (source, event) -> handleRoute(event);

	private final RouteFamilyUtil routeFamilyUtil;

	private final RouteService routeProvider;

	public RouteFamilyManagementEventRule(RouteService routeProvider) {
		this.routeProvider = routeProvider;
		this.routeFamilyUtil = new RouteFamilyUtil(this.routeProvider);
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler(Route.class, routeHandler));
	}

	private void handleRoute(VersionUpdateEvent<Route> event) {

		Route r = event.getUpdated();
		Route prev = event.getPreviousVersion();

		boolean isParent = RouteFamilyUtil.isParent(r);
		// A route not yet flagged as a parent, but asking for at least one active child, is
		// promoted here. The event gets familyMember=Parent so that the stored version carries the
		// flag.
		if (!isParent && RouteUtil.getActiveChildren(r) > 0) {
			isParent = true;
			event.addPropertyUpdate(Map.of("familyMember",
					ResourceFamilyMemberType.Parent.name()));
		}

		if (isParent) {

			List<ResourceUpdate<Route>> updates = new LinkedList<>();

			// Update any properties that changed on the parent
			if (prev != null && updateNeeded(prev, r)) {
				updates.addAll(copyProperties(r));
			}

			// Children are adjusted only when the requested active-child count differs between the
			// previous and updated versions, for example a change from 1 to 3.
			if (RouteUtil.getActiveChildren(prev) != RouteUtil.getActiveChildren(r)) {
				List<ResourceUpdate<Route>> adjustments = adjustNumberOfActiveChildRoutes(r);

				updates.addAll(adjustments);

				// Only Full updates are kept, not property-only ones. Their resource ids become
				// the references of the newly created children.
				List<ResourceReference> newChildren = adjustments.stream()
						.filter((u) -> u.getType() == ResourceUpdate.Type.Full)
						.map((u) -> u.getResource().getId())
						.map(ResourceReference::new)
						.toList();

				if (!newChildren.isEmpty()) {
					// Store the ids of the new children on the parent
					Set<ResourceReference> currentChildren = new HashSet<>(Optional
							.ofNullable(RouteFamilyUtil.getCandidateChildrenIds(r)).orElse(Set.of()));
					// The existing child references are merged with the new ones. The set keeps
					// each reference once.
					currentChildren.addAll(newChildren);
					Map<String, String> properties = new HashMap<>();
					RouteFamilyUtil.setChildrenIds(properties, currentChildren);
					event.addPropertyUpdate(properties);
				}
			}

			if (!updates.isEmpty()) {
				// Every child change collected above is sent in a single setResources call, after
				// the parent's own changes have been added to the event.
				routeProvider.setResources(updates);
			}

		} else if (RouteFamilyUtil.isChild(r) && r.getVersion().getState() == Version.State.Created) {
			// This branch runs only while the child's version is in the Created state, so later
			// child versions do not reread the parent here.
			Route parent = routeFamilyUtil.getParent(r);

			Map<String, String> copyProperties = ResourceUtil.copyProperties(parent, COPY_PROPERTIES);
			// The name is put after the copy, so the parent's getName() value wins over any copied
			// "name" property.
			copyProperties.put("name", parent.getName());

			event.addPropertyUpdate(copyProperties);

		}

	}

	/**
	 * Builds one property update per child. Each update carries the parent's tracked properties
	 * plus the parent's name, with a version modifier derived from the parent's version.
	 */
	private List<ResourceUpdate<Route>> copyProperties(Route r) {
		return routeFamilyUtil.getChildren(r).stream()
				.map((child) -> {
					VersionModifier vm = routeProvider.getVersionModifierFactory().getVersionModifier(child,
							r.getVersion());
					Map<String, String> properties = ResourceUtil.copyProperties(r, COPY_PROPERTIES);
					// name is always taken from the parent
					properties.put("name", r.getName());
					ResourceUpdate<Route> update = ResourceUpdate.getResourcePropertyUpdate(child.getId(), properties,
							vm);
					return update;
				})
				.toList();
	}

	/**
	 * Splits the children into active and inactive lists, both sorted by birth order. It
	 * deactivates the active children with the highest birth order beyond the need, then fills up
	 * to the need by reactivating the lowest-order inactive children, creating new ones when none
	 * remain. For example, with need 3, one active child and one inactive child, it reactivates
	 * the inactive child and then creates a new child with birth order 3.
	 */
	private List<ResourceUpdate<Route>> adjustNumberOfActiveChildRoutes(Route parent) {

		// Get all children
		List<Route> children = routeFamilyUtil.getChildren(parent);

		LinkedList<Route> active = new LinkedList<>(children);
		active.removeIf((c) -> !c.isActive());

		LinkedList<Route> inactive = new LinkedList<>(children);
		inactive.removeIf(ActiveResource::isActive);

		// Order children by birth number
		Collections.sort(active,
				(a, b) -> Integer.compare(RouteFamilyUtil.getBirthOrder(a), RouteFamilyUtil.getBirthOrder(b)));
		Collections.sort(inactive,
				(a, b) -> Integer.compare(RouteFamilyUtil.getBirthOrder(a), RouteFamilyUtil.getBirthOrder(b)));

		// Number of active children needed by the parent, capped at 3
		int needed = Math.max(0, Math.min(3, RouteUtil.getActiveChildren(parent)));

		// Number of currently active children that must be deactivated
		int inactivate = Math.max(0, active.size() - needed);

		// The activation loop starts from the current active count. When children are being
		// deactivated, this count already exceeds the need, so that loop never runs.
		int activate = active.size();

		List<ResourceUpdate<Route>> updates = new LinkedList<>();

		// Deactivate
		while (inactivate-- > 0) {
			// The list is sorted ascending, so removeLast deactivates the youngest active child
			// first.
			Route child = active.removeLast();
			VersionModifier vm = routeProvider.getVersionModifierFactory()
					.getVersionModifier(child, parent.getVersion());

			Map<String, String> properties = Map.of("state", "inactive");
			updates.add(ResourceUpdate.getResourcePropertyUpdate(child.getId(), properties, vm));
		}

		// Activate or create new children
		while (activate++ < needed) {

			if (inactive.isEmpty()) {
				// Create new child
				Map<String, String> properties = new TreeMap<>();
				RouteFamilyUtil.setType(properties, ResourceFamilyMemberType.Child);
				RouteFamilyUtil.setParent(properties, parent.getId());
				// Because activate was incremented in the loop test, the birth order is one past
				// the number of active children so far. Starting from 2 active children, the new
				// child gets 3.
				RouteFamilyUtil.setBirthOrder(properties, activate);

				// The child is built with a null id. Its id is later read from this update's
				// resource to record it on the parent.
				Route child = RouteFactory.createRoute(null, properties);

				VersionModifier vm = routeProvider.getVersionModifierFactory()
						.getVersionModifier(child, parent.getVersion());
				updates.add(ResourceUpdate.getResourceUpdate(child, vm));
			} else {

				// Activate child
				Route child = inactive.removeFirst();
				VersionModifier vm = routeProvider.getVersionModifierFactory()
						.getVersionModifier(child, parent.getVersion());

				// Copy all relevant properties at parent
				Map<String, String> properties = new HashMap<>(
						ResourceUtil.copyProperties(parent, COPY_PROPERTIES));

				// A reactivated child gets the parent's tracked properties plus the active flag.
				// Unlike copyProperties, the name is not overwritten here.
				ActiveResourceUtil.setActiveStateProperty(properties, true);

				updates.add(ResourceUpdate.getResourcePropertyUpdate(child.getId(), properties, vm));

			}
		}

		return updates;
	}

	/**
	 * Equal maps mean that none of the tracked properties changed between the two versions.
	 */
	private boolean updateNeeded(Route prev, Route updated) {
		// Have any of the properties being tracked been updated?
		return !ResourceUtil.copyProperties(prev, COPY_PROPERTIES).equals(ResourceUtil.copyProperties(updated, COPY_PROPERTIES));
	}

}
