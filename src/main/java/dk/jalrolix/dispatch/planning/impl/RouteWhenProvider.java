/*
 * Gives, per day route header, the When values to plan in and whether to plan there; by default
 * any route id may be planned.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

public interface RouteWhenProvider {

    List<When> planWhen(DayRouteHeaderId dayRouteHeaderId);

    boolean planOnDayRoute(DayRouteHeaderId dayRouteHeaderId);

    default boolean planOnRoute(String routeId) {
        return true;
    }
}
