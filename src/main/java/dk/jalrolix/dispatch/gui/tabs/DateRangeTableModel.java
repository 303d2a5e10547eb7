/*
 * Keeps a from/to date window that both filters rows by date and gates fetching; applyFilter sets
 * the window, caps its length and starts an asynchronous fetch.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceByDate;

import java.time.LocalDate;

public abstract class DateRangeTableModel<R extends ResourceByDate> extends ResourceTableModel<R> {
    public static final int MAX_DAY_PERIOD = 60;

    protected LocalDate from;
    protected LocalDate to;

    protected DateRangeTableModel(ServiceManager serviceManager, Class<R> resourceType, String reportId) {
        super(serviceManager, resourceType, reportId);
    }

    public void applyFilter(LocalDate from, LocalDate to) {
        // A null bound leaves the current window untouched and starts no fetch.
        if (from == null || to == null) {
            return;
        }

        this.from = from;
        // The end is capped at from plus getMaxDayPeriod: with from at day 0, a to at day 90
        // becomes day 60, while a to at day 30 is kept.
        this.to = from.plusDays(getMaxDayPeriod()).isBefore(to) ? from.plusDays(getMaxDayPeriod()) : to;

        fetchResourcesAsync();
    }

    @Override
    protected boolean acceptResource(R r) {
        if (outsideDateRange(r.getDate())) {
            return false;
        }
        return super.acceptResource(r);
    }

    protected boolean outsideDateRange(LocalDate date) {
        // Both bounds are inclusive, and while no window is set every date counts as outside.
        return from == null || to == null || from.isAfter(date) || to.isBefore(date);
    }

    public int getMaxDayPeriod() {
        return MAX_DAY_PERIOD;
    }

    @Override
    protected boolean fetchResourcesCondition() {
        return from != null && to != null;
    }
}
