/*
 * Combines the generic resource service and the by-source service for routes, and adds one setting
 * with its property key: whether rota visits are hidden on days a route is inactive, false by
 * default.
 */
package dk.jalrolix.dispatch.route;

import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceService;

public interface RouteService extends ResourceService<Route>, ResourceBySourceService<Route> {

	public static final String PROPERTY_ID_HIDE_ROTAVISITS_ON_INACTIVE_ROUTE_DAYS = "hideRotaVisitsOnInactiveRouteDays";
	public static final boolean HIDE_ROTAVISITS_ON_INACTIVE_ROUTE_DAYS_DEFAULT = false;

	public boolean hideRotaVisitsOnInactiveRouteDays();

}
