/*
 * Keeps an in-memory calendar of day routes, indexed by route id and then by date. A day route is
 * created on first access from its day route header, with an empty visit list. Storing a visit
 * first removes it from every cached day route, then adds it to the day route for its current
 * route and date. Deleting only has an effect for the "*" id, which drops the whole cache.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DefaultDayRoute;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SemiMirroredCalendar extends AbstractMirroredCalendar {
	public static final String POSTFIX="_mirror";
	private DayRouteService dayRouteService;
	/**
	 * The outer TreeMap is keyed by route id, and each inner HashMap is keyed by date.
	 */
	private Map<String,Map<LocalDate,DayRoute>> cache = new TreeMap<>();
	
	
	public SemiMirroredCalendar(DayRouteService dayRouteService)
	{
		// The calendar id is the default calendar id with "_mirror" appended.
		super(RouteCalendar.getDefaultCalendarId()+POSTFIX);
		this.dayRouteService = dayRouteService;
	}
	
	private Map<LocalDate,DayRoute> getDays(String routeId)
	{
		Map<LocalDate,DayRoute> days = cache.computeIfAbsent(routeId, x -> new HashMap<>());
		return days;
	}
	
	public DayRoute getDayRoute(String routeId, LocalDate date, boolean includeTentative)
	{
		return getDayRoute(routeId, date, includeTentative, -1);
	}
	
	public DayRoute getDayRoute(String routeId, LocalDate date, boolean includeTentative, int historicVersion)
	{
		Map<LocalDate,DayRoute> days = getDays(routeId);
		// The day route header is fetched only when this route and date are first requested. Later
		// calls return the cached day route.
		DayRoute dayRoute = days.computeIfAbsent(date, x->{
			DayRouteHeader drh = dayRouteService.getDayRouteHeader(routeId, date);
			return new DefaultDayRoute(drh, new LinkedList<ServiceVisit>());
		});
		days.put(date, dayRoute);
		return dayRoute;
	}

	@Override
	public void setResource(ServiceVisit v, VersionModifier modifier) {
		// An earlier version of the visit is taken out of the cached day routes first, so the visit
		// is listed once, on the route and date it now has.
		for (Map<LocalDate,DayRoute> days : cache.values()) {
			// Only day routes whose visit list contained the visit id are rebuilt. This relies on
			// getVisits returning a list that removeIf can change.
			days.replaceAll((date, d) -> {
				List<ServiceVisit> others = d.getVisits();
				return others.removeIf(o -> o.getId().equals(v.getId())) ? new DefaultDayRoute(d.getDayRouteHeader(), others) : d;
			});
		}
		// A new route or date gets a day route created from its header before the visit is added.
		DayRoute dr = getDayRoute(v.getRouteId(), v.when().getLocalDate(), false);
		List<ServiceVisit> visits = dr.getVisits();
		visits.add(v);
		dr = new DefaultDayRoute(dr.getDayRouteHeader(), visits);
		Map<LocalDate,DayRoute> days = getDays(v.getRouteId());
		days.put(v.when().getLocalDate(), dr);
	}

	@Override
	public void deleteResource(String visitId, VersionModifier modifier) {
		// Cached day routes are rebuilt from their headers on the next getDayRoute call. Any other
		// id leaves the cache unchanged.
		if ("*".equals(visitId))
		{
			cache.clear();
		}
		
	}

	
	
}
