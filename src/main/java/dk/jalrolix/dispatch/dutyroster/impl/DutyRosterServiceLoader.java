package dk.jalrolix.dispatch.dutyroster.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.property.PropertyService;

/**
 * Simple loader. Useful when testing or one needs to deploy without
 * OSGi.
 */
public class DutyRosterServiceLoader {
    
    /**
     * Binds both services and returns the OSGi subclass, so the result is also a ServerModule and
     * CommandProvider.
     */
    public static DutyRosterService load(PropertyService propertyService, ActivityLogService activityLogService) {
        DutyRosterServiceOSGi s = new DutyRosterServiceOSGi();
        s.bindPropertyService(propertyService);
        s.bindActivityLogService(activityLogService);
        return s;
    }
}
