/*
 * Declares the state-property key and value, and queries for activity overall, on a date, or
 * suspension at a time of day.
 */
package dk.jalrolix.dispatch.version;

import java.time.LocalDate;
import java.util.SortedSet;

/**
 * Common interface for resources that can have inactive periods.
 *
 */
public interface ActiveResource extends AbstractResource {

    /**
     * ActiveResourceUtil reads a "state" value equal to INACTIVE as inactive. Any other value, or
     * no value, reads as active.
     */
    public static final String PROPERTY_STATE = "state";
    public static final String INACTIVE = "inactive";

    public boolean isActive();

    public boolean isActiveOn(LocalDate date);

    public boolean isSuspendedOn(LocalDate date, int timeOfDay);

    public SortedSet<ActiveResourceInactivePeriod> getInactivePeriods();

}
