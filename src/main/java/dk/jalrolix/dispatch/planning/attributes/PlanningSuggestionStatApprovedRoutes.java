package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningSuggestionStatisticsUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

/**
 * Get approved DayRouteHeaders from property on ActivityLog.
 */
public class PlanningSuggestionStatApprovedRoutes extends PlanningStatDayRoutes
{
	/**
	 * ResourceAttribute default id.
	 */
	public static final String DEFAULT_ID = "planSuggestionApprovedRoutes";
	
	
	/**
	 * Constructor.
	 * @param routeService to map id to names
	 */
	public PlanningSuggestionStatApprovedRoutes(ResourceProvider<Route> routeService)
	{
		// Reads the value written through addApprovedRoutes. Dates are shown, so the same route
		// approved for two days appears twice.
		super(DEFAULT_ID, PlanningSuggestionStatisticsUtil.APPROVED_ROUTES, routeService, true);
	}
}
