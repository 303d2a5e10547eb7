/*
 * Supplies the shared date, filtering and change-detection logic for day route header validators,
 * leaving calculate to subclasses. Each isValidationNeeded overload decides whether an update
 * should trigger recalculation, and each returns true when there is no previous version. Worktime
 * comparisons go through the injected WorktimeAgreedUtil and the private hoursChanged helper.
 */
package dk.jalrolix.dispatch.validation.dayroute;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.dutyroster.WorktimeUtilBasis;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.validation.impl.AbstractResourceValidator;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/**
 * Date and Route source classes the resource types are day route (header) and routes.
 */
public abstract class AbstractDayRouteValidator extends AbstractResourceValidator<DayRouteHeader> {

    protected WorktimeAgreedUtil worktimeUtil;

    public AbstractDayRouteValidator(WorktimeAgreedUtil worktimeUtil) {
        this.worktimeUtil = worktimeUtil;
    }

    @Override
    public LocalDate getDate(DayRouteHeader r) {
        return r.getDate();
    }

    @Override
    public boolean includeResource(DayRouteHeader resource) {
        // Today is included, because a header dated today is not before now; a header dated
        // yesterday is skipped.
        return !resource.getDate().isBefore(LocalDate.now());
    }

    @Override
    public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current) {
        return prev == null || DayRouteUtil.changeOfEmployee(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Route prev, Route current) {
        return prev == null || DayRouteUtil.changeOfEmployee(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Employee prev, Employee current) {
        // Objects.equals treats a change from null to a date, or from a date to null, as a change,
        // and treats two nulls as unchanged.
        return prev == null || !Objects.equals(EmployeeUtil.getExternalDutyRosterDate(prev), EmployeeUtil.getExternalDutyRosterDate(current));
    }

    @Override
    public boolean isValidationNeeded(ActivityLog prev, ActivityLog current) {
        // This check runs before prev is touched, so logs from any other source type never trigger
        // recalculation, even when they are new.
        if (current.getSourceType() != Employee.class) return false;

        boolean update = prev == null;
        // Short-circuiting means getRouteWorktime is never called with a null prev.
        update = update || hoursChanged(WorktimeUtilBasis.getRouteWorktime(prev), WorktimeUtilBasis.getRouteWorktime(current));
        return update;
    }

    @Override
    public boolean isValidationNeeded(DutyDay prev, DutyDay current) {
        boolean update = prev == null;
        // The XOR is true only when on-duty status flips between versions, for example on duty
        // before and off duty after.
        update = update || (worktimeUtil.onDuty(prev) ^ worktimeUtil.onDuty(current));
        update = update || hoursChanged(worktimeUtil.getAgreedWorktime(prev), worktimeUtil.getAgreedWorktime(current));
        return update;
    }

    // true if exactly one list is null, or some period in either list has no equal in the other
    private boolean hoursChanged(List<When> before, List<When> after) {
        // The lists are compared as sets in both directions, so order and duplicates are ignored:
        // [A, A] against [A] counts as unchanged, while [A] against [A, B] passes the loop but
        // fails the final containsAll.
        if (before == null && after == null) return false;
        if (before == null ^ after == null) return true;
        for (When p : before) {
            boolean match = false;
            for (When a : after) {
                match |= a.equals(p);
            }
            if (!match) return true;
        }
        return !before.containsAll(after);
    }
}
