package dk.jalrolix.dispatch.rota.rules;

import dk.jalrolix.dispatch.dayroute.RouteDayRouteWhenProvider;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.util.Optional;

/**
 * A rule that updates the route of a rota visit, whenever the rule that the route must contain the visit is violated.
 * The visit is moved to the first member of the route family that contains it.
 */
public class MoveOnRouteFamilyUpdateRule {
    private ResourceProvider<Route> routeProvider;
    private RouteDayRouteWhenProvider routeWhenProvider;
    private RouteFamilyUtil routeFamilyUtil;
    private FeatureConfigurationMonitor feature;

    /**
     * Whether the rule is enabled follows the service-center feature read from the property
     * service.
     */
    public MoveOnRouteFamilyUpdateRule(PropertyService propersyService, ResourceProvider<Route> routeProvider) {
        this.routeProvider = routeProvider;
        this.routeWhenProvider = new RouteDayRouteWhenProvider();
        this.routeFamilyUtil = new RouteFamilyUtil(routeProvider);
        feature = RouteUtil.getServiceCenterFeatureMonitor(propersyService);
    }

    private boolean contains(Route r, RotaVisit v) {
        return routeWhenProvider.contains(r, v);
    }
    
    public boolean enabled() {
        return feature.isEnabled();
    }
    
    /**
     * Returns update unchanged unless its route belongs to a family and does not contain the
     * visit. prev is not used.
     */
    public RotaVisit apply(RotaVisit prev, RotaVisit update) {
        if (shouldApplyRule(prev, update)) {
            Route current = routeProvider.getResource(update.getRoute());
            // Find first route in family that contains visit
            Optional<Route> to = routeFamilyUtil.streamAllFamilyMembers(current) // All family members of the new update
                .filter(r -> contains(r, update)) // Find first route containing the visit
                .findFirst();
            
            // If no family member contains the visit, the update is returned on its original
            // route.
            if (to.isPresent()) {
                // Only the route changes; the visit keeps its when.
                RotaVisit movedToRoute = RotaVisitFactory.createRotaVisit(update, to.get().getId(), update.when());
                return movedToRoute;
            }
        }
        return update;
    }
    
    /**
     * Evaluate to true iff the current route id is part of a route family and the visit is outside its route. 
     * @param prev (parameter allows for a more sophisticated rule to be implemented using both generations 
     *        of the resource. Not in use.)
     * @param update the updated visit
     * @return true if the current route id is part of a route family and visit is outside its route
     */
    private boolean shouldApplyRule(RotaVisit prev, RotaVisit update) {
        // The route is looked up here and again in apply.
        Route r = routeProvider.getResource(update.getRoute());
        return RouteFamilyUtil.isFamily(r) && !contains(r, update);
    }
    
}
