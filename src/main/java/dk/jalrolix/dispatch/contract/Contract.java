/*
 * Describes a named resource holding contract settings: property keys for the contract reference,
 * worktime model, hour norm and time unit, plus its work-time intervals.
 */
package dk.jalrolix.dispatch.contract;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

/**
 * A contract used for controlling work hours etc.
 */
public interface Contract extends AbstractNamedResource {

    /**
     * Employees and routes hold their contract id under this key, and the contract helpers read it
     * from there.
     */
    public static final String PROPERTY_CONTRACT = "contract";

    public static final String PROPERTY_WORKTIME_MODEL = "worktimeModel";
    public static final String PROPERTY_HOUR_NORM = "norm";
    public static final String PROPERTY_TIME_UNIT = "unit";

    WorkTimeIntervalMap getWorkTimeIntervals();
    
}
