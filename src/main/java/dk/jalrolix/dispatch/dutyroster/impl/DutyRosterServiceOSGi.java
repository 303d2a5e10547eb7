/*
 * Holds the bound dependencies and, on activate, passes them to the parent and then runs the
 * report migration; both bind methods must run before activate.
 */
package dk.jalrolix.dispatch.dutyroster.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.property.PropertyService;

public class DutyRosterServiceOSGi extends DutyRosterServiceImpl
        implements CommandProvider, ServerModule {

    private PropertyService propertyService;
    /**
     * Separate from the parent's private field of the same name; the parent gets it only through
     * activate.
     */
    private ActivityLogService activityLogService;

    @Override
    public void activate() {
        super.activate(propertyService, activityLogService);
        DutyRosterReportMigration.run(propertyService);
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    protected void bindActivityLogService(ActivityLogService activityLogService) {
        this.activityLogService = activityLogService;
    }

    @Override
    public String getHelp() {
        return "";
    }

}
