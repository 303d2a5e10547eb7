package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Convenience functions to determine if a route day route is locked
 */
public class LockedRouteUtil {

    private RouteDayRouteWhenProvider whenProvider;
    private final boolean lockEnabled;

    public LockedRouteUtil(PropertyService ps) {
        this.whenProvider = new RouteDayRouteWhenProvider();
        // Locking is on unless the environment property turns it off. When it is off, the lock
        // checks always return false.
        this.lockEnabled = ps.getEnvironmentPropertyUtils().getBoolean("automaticDayrouteLockingEnabled", true);
    }

    /**
     * @param dr, not null
     * @return boolean true if the current time is later than 5 minutes before the start of the first working hours, defaults to true if the day route has no working hours on the day
     */
    public boolean lockTimeExceeded(DayRouteHeader dr) {
        return lockTimeReached(dr, 5);
    }

    /**
     * @param dr, not null
     * @return boolean true if the current time is later than 30 minutes before the start of the first working hours, defaults to true if the day route has no working hours on the day
     */
    public boolean lockTimeReached(DayRouteHeader dr) {
        return lockTimeReached(dr, 30);
    }

    private boolean lockTimeReached(DayRouteHeader dr, int before) {
        if (!lockEnabled) {
            return false;
        }
        // Uses the earliest working-hours slot in the natural order of When.
        When when = Optional.ofNullable(whenProvider.getProperty(dr))
            .map(l -> l.stream().sorted()
                .findFirst()
                .orElse(null)).orElse(null);
        // No working hours, or a first slot starting at or after minute 1440 (midnight), counts as
        // already locked.
        if (when == null || when.getFrom() >= When.MIDNIGHT) {
            return true;
        }
        int now = WhenDate.minutesOnThisDay(new Date());
        // For example, a first slot from 480 (08:00) with a 30-minute margin locks once the
        // current time is after minute 450 (07:30).
        return when.getFrom() - before < now;
    }
}
