/*
 * Moves an updated service visit onto another active route of the same route family when its
 * current route's day route for that date does not contain the visit. apply first checks the
 * current route through shouldApplyRule. It then walks the family members and returns a copy
 * placed on the first one that contains the visit; otherwise it returns the update unchanged.
 * enabled reports the service center feature flag read from the property service, and apply does
 * not check it itself.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteWhenProvider;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.version.ActiveResource;

import java.util.Optional;

/**
 * Auto move the planned route when the updated service visit is not within the given when
 */
public class MoveOnRouteFamilyUpdateRule {

  private ResourceProvider<Route> routeProvider;
  private DayRouteService dayRouteHeaderService;
  private RouteDayRouteWhenProvider routeWhenProvider;
  private RouteFamilyUtil routeFamilyUtil;
  private FeatureConfigurationMonitor feature;

  public MoveOnRouteFamilyUpdateRule(
      PropertyService propersyService,
      ResourceProvider<Route> routeProvider,
      DayRouteService dayRouteHeaderService) {
    this.routeProvider = routeProvider;
    this.dayRouteHeaderService = dayRouteHeaderService;
    this.routeWhenProvider = new RouteDayRouteWhenProvider();
    this.routeFamilyUtil = new RouteFamilyUtil(routeProvider);
    feature = RouteUtil.getServiceCenterFeatureMonitor(propersyService);
  }

  /**
   * Containment is judged against the day route header of that route on the visit's date.
   */
  private boolean contains(Route r, ServiceVisit v) {
    DayRouteHeader drh = dayRouteHeaderService.getDayRouteHeader(r.getId(), v.getDate());
    return routeWhenProvider.contains(drh, v);
  }

  public boolean enabled() {
    return feature.isEnabled();
  }

  public ServiceVisit apply(ServiceVisit prev, ServiceVisit update) {
    if (shouldApplyRule(prev, update)) {
      // get the updated route
      Route current = routeProvider.getResource(update.getRouteId());

      // The current route already failed contains, so it cannot be chosen; the first active member
      // that fits wins, in the order streamAllFamilyMembers gives.
      Optional<Route> to = routeFamilyUtil.streamAllFamilyMembers(current)
          .filter(ActiveResource::isActive)
          .filter(r -> contains(r, update))
          .findFirst();

      // When no family member fits, the visit stays on its route unchanged.
      if (to.isPresent()) {
        ServiceVisit movedToRoute =
            ServiceVisitFactory.createServiceVisit(update, to.get().getId(), update.when());
        return movedToRoute;
      }
    }
    return update;
  }

  private boolean shouldApplyRule(ServiceVisit prev, ServiceVisit update) {
    // ignore non family visits
    Route r = routeProvider.getResource(update.getRouteId());
    // Routes outside a family are never touched; prev is not consulted.
    return RouteFamilyUtil.isFamily(r)
        && !contains(r, update);
  }
}
