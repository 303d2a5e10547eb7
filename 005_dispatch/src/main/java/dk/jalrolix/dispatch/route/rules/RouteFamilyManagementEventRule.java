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

/**
 * A rule that controls the maintenance of the route family hierarchy.
 * It does <b>not</b> perform logical deletion of routes, but rather a deactivation.
 */
public class RouteFamilyManagementEventRule extends AbstractResourceEventRule {

    /** The set of properties to copy from parent to its children. */
    private static final Set<String> COPY_PROPERTIES = Set.of(
            "name", "color", "location", "rgroup", "transportMode", "groups", "serviceCenter", "room", "ActiveOnDayGroups"
    );

    /**
     * The event source is ignored; only the version update event decides what happens.
     */
    private final ResourceEventHandler<Route> routeHandler = (source, event) -> handleRoute(event);

    private final RouteFamilyUtil routeFamilyUtil;

    private final RouteService routeProvider;

    /**
     * Instantiates a new instance of this rule.
     * @param routeProvider the route provider
     */
    public RouteFamilyManagementEventRule(RouteService routeProvider) {
        this.routeProvider = routeProvider;
        this.routeFamilyUtil = new RouteFamilyUtil(routeProvider);
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(new DefaultResourceEventRuleHandler(Route.class, routeHandler));
    }

    private void handleRoute(VersionUpdateEvent<Route> event) {
        Route r = event.getUpdated();
        Route prev = event.getPreviousVersion();

        // A route counts as a parent if it is already marked as one, or if it asks for at least
        // one active child.
        boolean isParent = RouteFamilyUtil.isParent(r);

        // A route with active children becomes a parent
        if (!isParent && RouteUtil.getActiveChildren(r) > 0) {
            isParent = true;
            // Marks the route as Parent in the same event, so it is stored as a parent from this
            // version on.
            event.addPropertyUpdate(Map.of("familyMember", ResourceFamilyMemberType.Parent.name()));
        }

        if (isParent) {
            List<ResourceUpdate<Route>> updates = new LinkedList<>();
            // A first version has no previous version, so nothing is copied to children then.
            if (prev != null && updateNeeded(prev, r)) {
                // Only copy to children if changes relative to the previous version were detected
                updates.addAll(copyProperties(r));
            }

            // With no previous version the old count is taken as 0, so a new parent with a
            // positive count always gets its children adjusted.
            int prevActiveChildren = prev != null ? RouteUtil.getActiveChildren(prev) : 0;
            // Compares the requested child counts of the two versions, not the actual number of
            // active children.
            if (prevActiveChildren != RouteUtil.getActiveChildren(r)) {
                List<ResourceUpdate<Route>> adjustments = adjustNumberOfActiveChildRoutes(r);
                updates.addAll(adjustments);

                // Full updates are taken as the newly created children. Property updates for
                // reactivated or deactivated children are not added to the id list.
                List<ResourceReference> newChildren = adjustments.stream()
                        .filter(u -> u.getType() == ResourceUpdate.Type.Full)
                        .map(u -> u.getResource().getId()).map(ResourceReference::new).toList();

                if (!newChildren.isEmpty()) {
                    // The stored set may be null, and is copied into a HashSet so new ids can be
                    // added. Ids already present are not duplicated.
                    Set<ResourceReference> currentChildren = new HashSet<>(Optional.ofNullable(RouteFamilyUtil.getCandidateChildrenIds(r)).orElse(Set.of()));
                    currentChildren.addAll(newChildren);

                    Map<String, String> properties = new HashMap<>();
                    RouteFamilyUtil.setChildrenIds(properties, currentChildren);
                    event.addPropertyUpdate(properties);
                }
            }

            // The route service is called only when at least one child needs a write.
            if (!updates.isEmpty()) {
                routeProvider.setResources(updates);
            }
        } else if (RouteFamilyUtil.isChild(r) && r.getVersion().getState() == Version.State.Created) {
            // If the child is created, copy the shared properties of the parent
            Route parent = routeFamilyUtil.getParent(r);
            // A new child takes the parent's shared properties in the same event that creates it.
            Map<String, String> properties = ResourceUtil.copyProperties(parent, COPY_PROPERTIES);

            // Override the standard family member name
            properties.put("name", parent.getName());

            event.addPropertyUpdate(properties);
        }
    }

    /**
     * Builds one property update per child returned by getChildren. Each uses a version modifier
     * based on the parent's version.
     */
    private List<ResourceUpdate<Route>> copyProperties(Route r) {
        return routeFamilyUtil.getChildren(r).stream().map(child -> {
            VersionModifier vm = routeProvider.getVersionModifierFactory().getVersionModifier(child, r.getVersion());

            // Copy some properties to all children as a single property update
            Map<String, String> properties = ResourceUtil.copyProperties(r, COPY_PROPERTIES);

            // Override the standard family member name
            properties.put("name", r.getName());

            ResourceUpdate<Route> update = ResourceUpdate.getResourcePropertyUpdate(child.getId(), properties, vm);
            return update;
        }).toList();
    }

    /**
     * Adjusts the number of active children on the given parent according to {@link RouteUtil#getActiveChildren(Route)}.
     * A child is made inactive by setting its state to "inactive".
     * @param parent the family member to adjust children of
     * @return the updates to apply to the children
     */
    private List<ResourceUpdate<Route>> adjustNumberOfActiveChildRoutes(Route parent) {
        // Children are split into active and inactive lists so each can be processed in birth
        // order.
        List<Route> children = routeFamilyUtil.getChildren(parent);
        LinkedList<Route> active = new LinkedList<>(children);
        active.removeIf(c -> !c.isActive());

        LinkedList<Route> inactive = new LinkedList<>(children);
        inactive.removeIf(ActiveResource::isActive);

        // Sorted by birth order, so removeLast deactivates the youngest active child and
        // removeFirst reactivates the oldest inactive one.
        Collections.sort(active, (a, b) -> Integer.compare(RouteFamilyUtil.getBirthOrder(a), RouteFamilyUtil.getBirthOrder(b)));
        Collections.sort(inactive, (a, b) -> Integer.compare(RouteFamilyUtil.getBirthOrder(a), RouteFamilyUtil.getBirthOrder(b)));

        // Ensure some reasonable minimum and maximum number
        int needed = Math.max(0, Math.min(3, RouteUtil.getActiveChildren(parent)));
        // Example: 5 active and needed 3 gives 2 to deactivate. With 1 active, the result is 0.
        int inactivate = Math.max(0, active.size() - needed);
        // The active count before any changes. If it is already at or above needed, the activation
        // loop does not run.
        int activate = active.size();

        List<ResourceUpdate<Route>> updates = new LinkedList<>();

        while (inactivate-- > 0) {
            Route child = active.removeLast();

            VersionModifier vm = routeProvider.getVersionModifierFactory().getVersionModifier(child, parent.getVersion());
            Map<String, String> properties = Map.of("state", "inactive");
            updates.add(ResourceUpdate.getResourcePropertyUpdate(child.getId(), properties, vm));
        }

        // The post-increment makes activate the new active count. Example: 1 active and needed 3
        // gives new birth orders 2 and 3.
        while (activate++ < needed) {
            // New children are created only after every inactive child has been reactivated.
            if (inactive.isEmpty()) {
                // No inactive child to reactivate, so create a new one
                Map<String, String> properties = new TreeMap<>();
                RouteFamilyUtil.setAsChild(properties, parent.getId());
                RouteFamilyUtil.setBirthOrder(properties, activate);
                Route child = RouteFactory.createRoute(null, properties);
                VersionModifier vm = routeProvider.getVersionModifierFactory().getVersionModifier(child, parent.getVersion());
                updates.add(ResourceUpdate.getResourceUpdate(child, vm));
            } else {
                Route child = inactive.removeFirst();
                VersionModifier vm = routeProvider.getVersionModifierFactory().getVersionModifier(child, parent.getVersion());
                // Copied into a mutable map before the active flag is added. Unlike the other
                // paths, the parent's name is not written into "name" here.
                Map<String, String> properties = new HashMap<>(ResourceUtil.copyProperties(parent, COPY_PROPERTIES));
                ActiveResourceUtil.setActiveStateProperty(properties, true);
                updates.add(ResourceUpdate.getResourcePropertyUpdate(child.getId(), properties, vm));
            }
        }

        return updates;
    }

    /**
     * Only the shared properties are compared, so changes to other properties never reach the
     * children.
     */
    private boolean updateNeeded(Route prev, Route updated) {
        return !ResourceUtil.copyProperties(prev, COPY_PROPERTIES).equals(ResourceUtil.copyProperties(updated, COPY_PROPERTIES));
    }
}
