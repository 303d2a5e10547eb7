/*
 * Supplies a day route's bookable time slices under the property key bookableWhen. A stored
 * encoding is decoded with HoursJSONConverter. Otherwise the slices come from the route for the
 * given date.
 */
package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.dayroute.impl.AbstractRouteDayRoutePropertyProvider;
import dk.jalrolix.dispatch.route.BookableRouteUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.List;

/**
 * A provider of template bookable hours.
 * 
 */
public class RouteDayRouteBookableProvider extends AbstractRouteDayRoutePropertyProvider<List<When>> {

    public RouteDayRouteBookableProvider() {
        super("bookableWhen");
    }

    @Override
    protected List<When> decodeProperty(String encoding, LocalDate date) {
        return HoursJSONConverter.timeDecoding(encoding);
    }

    @Override
    protected List<When> getPropertyFromRoute(Route r, LocalDate date) {
        // A route with a bookable schedule yields that schedule's working hours for the date.
        // Without a schedule, the base class lookup on the route decides the result.
        HoursSchedule schedule = BookableRouteUtil.getBookableSchedule(r);
        if (schedule != null) {
            return schedule.getWorkingHours(date);
        }
        return super.getPropertyFromRoute(r, date);
    }

}
