/*
 * Holds two shared command utilities for day route headers, each created once and keyed by its own
 * request property name: one for external sync and one for locking to the calendar.
 */
package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.resource.ResourceCommandUtil;

public class DayRouteHeaderCommandUtil {

    // Command management
    private static final String DAY_ROUTE_EXTERNAL_SYNC_REQUEST_PROPERTY = "externalSync";
    private final static ResourceCommandUtil<DayRouteHeader> externalSyncCommand = new ResourceCommandUtil<>(DAY_ROUTE_EXTERNAL_SYNC_REQUEST_PROPERTY);

    /**
     * This key is "lockingToCalendar", not the "lockedToCalendar" value of
     * DayRouteHeader.PROPERTY_LOCKED_TO_CALENDAR.
     */
    private static final String LOCK_TO_CALENDAR_REQUEST_PROPERTY = "lockingToCalendar";
    private final static ResourceCommandUtil<DayRouteHeader> lockCommand = new ResourceCommandUtil<>(LOCK_TO_CALENDAR_REQUEST_PROPERTY);

    public final static ResourceCommandUtil<DayRouteHeader> getExternalSyncCommandUtil() {
        return externalSyncCommand;
    }

    public static ResourceCommandUtil<DayRouteHeader> getLockToCalendarCommandUtil() {
        return lockCommand;
    }

}
