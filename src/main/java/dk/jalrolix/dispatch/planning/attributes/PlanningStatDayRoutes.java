package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderIdUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Get DayRouteHeaders from property on ActivityLog.
 */
public class PlanningStatDayRoutes extends AbstractResourceAttribute<ActivityLog>
{
	private final String propertyId;
	private final ResourceProvider<Route> routeService;
	private final boolean includeDate;

	
	/**
	 * Constructor.
	 * @param id id of resource attribute.
	 * @param propertyId property id to find routes in
	 * @param routeService to map id to names
	 */
	public PlanningStatDayRoutes(String id, String propertyId, ResourceProvider<Route> routeService)
	{
		this(id, propertyId, routeService, false);
	}
	
	
	/**
	 * Constructor.
	 * @param id id of resource attribute.
	 * @param propertyId property id to find routes in
	 * @param routeService to map id to names
	 * @param includeDate include dates
	 */
	public PlanningStatDayRoutes(String id, String propertyId, ResourceProvider<Route> routeService, boolean includeDate)
	{
		super(id);
		this.propertyId = propertyId;
        this.routeService = routeService;
        this.includeDate = includeDate;
	}

	    
	@Override
	public Object getAttribute(ActivityLog r)
	{
		// Ids arrive in decode order. Without dates, the same route on several days gives the same
		// name, and distinct shows it only once. An empty set gives "".
		return DayRouteHeaderIdUtil.decode(r, propertyId).stream()
				.map(this::getName)
            .distinct()
			.collect(Collectors.joining(", "));
	}
	
	
	private String getName(DayRouteHeaderId id)
	{
		// The raw route id is shown when there is no route service, the route is unknown, or it
		// has no name.
		String name = Optional.ofNullable(routeService)
			.map(s -> s.getResource(id.routeId()))
			.map(Route::getName)
			.orElse(id.routeId());

		// Legacy ids carry no date and are shown without one, even when dates are included.
		if (includeDate && id.date() != null)
		{
			name += " " + DayRouteHeader.formatDate.format(id.date());
		}
		
		return name;
	}
}
