/*
 * Reads booking settings from a route's string properties: a positive interval count, a room name
 * and a weekly bookable schedule parsed from JSON. Each getter returns null when its property is
 * absent or can't be used, so callers must handle null rather than expect a default.
 */
package dk.jalrolix.dispatch.route;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;

import java.text.ParseException;
import java.util.Optional;

import org.json.JSONException;

public class BookableRouteUtil {

	public static final String BOOKABLE_INTERVALS = "bookableIntervals";
	public static final String PROPERTY_ID_ROOM = "room";

	public static Integer getBookableIntervals(DayRouteHeader drh) {
		return getBookableIntervals(drh.getRoute());
	}

	/**
	 * @param route
	 * @return null if no positive bookableIntervals is defined
	 */
	public static Integer getBookableIntervals(Route route) {
		// The value must be all digits before it is parsed, so "-3", " 5" or "abc" give null; "0"
		// parses but is filtered out, so only values of 1 or more come back.
		return Optional.ofNullable(route.getProperty(BOOKABLE_INTERVALS))
				.filter(i -> i.matches("\\d+"))
				.map(Integer::parseInt)
				.filter(i -> (i > 0))
				.orElse(null);
	}

	/**
	 * 
	 * @param route
	 * @return null if there is no room associated with the route else room string
	 */
	public static String getRoom(Route route) {
		return route.getProperty(PROPERTY_ID_ROOM);
	}

	public static HoursSchedule getBookableSchedule(Route r) {
		HoursSchedule schedule = null;
		// A parse failure is printed to standard error and null is returned, the same result as a
		// missing property.
		try {
			String v = r.getProperty(Route.BOOKABLE_SCHEDULE_PROPERTY_ID);
			if (v == null) return null;
			schedule = HoursJSONConverter.weekHoursFromJSONObject(v);
		} catch (JSONException | ParseException e) {
			e.printStackTrace();
		}
		return schedule;
	}

}
