/*
 * Builds a usable duty roster service by creating the implementation and calling activate with the
 * property and activity log services before returning it.
 */
package dk.jalrolix.dispatch.dutyroster;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dutyroster.impl.DutyRosterServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;

public class DutyRosterServiceFactory {
    public static DutyRosterService wrap(PropertyService propertyService, ActivityLogService activityLogService) {
        DutyRosterServiceImpl service = new DutyRosterServiceImpl();
        service.activate(propertyService, activityLogService);
        return service;
    }

}
