package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.impl.AbstractRouteDayRoutePropertyProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/**
 * A provider of template 'when' hours.
 * 
 */
public class RouteDayRouteWhenProvider extends AbstractRouteDayRoutePropertyProvider<List<When>> {

    public RouteDayRouteWhenProvider() {
        // Reads the day route property "when".
        super("when");
    }

    @Override
    protected List<When> decodeProperty(String encoding, LocalDate date) {
        return HoursJSONConverter.timeDecoding(encoding);
    }

    @Override
    protected List<When> getPropertyFromRoute(Route r, LocalDate date) {
        HoursSchedule schedule = RouteUtil.getWhenSchedule(r);
        if (schedule != null) {
            return schedule.getWorkingHours(date);
        }
        return super.getPropertyFromRoute(r, date);
    }


    /**
     * Check templated working hours on a given day route to see if contains start of visit
     * @param drh
     * @param v
     */
    public boolean contains(DayRouteHeader drh, ServiceVisit v) {
        // Only the visit's start time is tested, so a visit may run past the end of a slot. No
        // working hours gives false.
        return Optional.ofNullable(getProperty(drh))
            .map(l -> l.stream().anyMatch(w -> w.contains(v.when().getFrom())))
            .orElse(false);
    }

    /**
     * Check templated working hours of a route on the anchor date of a rota visit to see if contains start of visit
     * @param r
     * @param v
     */
    public boolean contains(Route r, RotaVisit v) {
        // The hours are resolved for the rota visit's anchor date, not for any concrete visit
        // date.
        List<When> whens = getProperty(r, v.getAnchorDate());
        if (whens != null) {
            return whens.stream().anyMatch(w -> w.contains(v.when().getFrom()));
        }
        return false;
    }

}
