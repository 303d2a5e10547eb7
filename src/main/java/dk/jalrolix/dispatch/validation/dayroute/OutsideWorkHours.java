/*
 * Flags a day route header as DayRoute_NoEmployee when no employee is assigned or the assigned one
 * is off duty on the route's date. It flags the header as DayRoute_OutsideWorkHours when the
 * route's logged worktime falls outside the employee's agreed hours for that duty day. The two
 * branches are exclusive, so the returned list holds zero or one entries.
 */
package dk.jalrolix.dispatch.validation.dayroute;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.dutyroster.WorktimeUtilBasis;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;

public class OutsideWorkHours extends AbstractDayRouteValidator {

    private ActivityLogService activityLogService;
    private DutyRosterService dutyRosterService;

    public OutsideWorkHours(WorktimeAgreedUtil worktimeUtil, ActivityLogService activityLogService, DutyRosterService dutyRosterService) {
        super(worktimeUtil);
        this.activityLogService = activityLogService;
        this.dutyRosterService = dutyRosterService;
    }

    @Override
    public List<Violation> calculate(DayRouteHeader dayRoute) {
        List<Violation> violations = new LinkedList<>();
        Employee e = dayRoute.getAssignedEmployee();
        // e is null-checked first, so onDuty is never asked about a missing employee.
        if (e == null || !worktimeUtil.onDuty(e, dayRoute.getDate())) {
            violations.add(new ViolationImpl(SubType.DayRoute_NoEmployee, dayRoute.getId(), dayRoute.getDate()));
        } else {
            ActivityLog al1 = activityLogService.getActivityLogBySourceId(Route.class, dayRoute.getRouteId(), dayRoute.getDate());
            DutyDay dd = dutyRosterService.getDutyDay(e.getId(), dayRoute.getDate());
            // If either record is missing, the hour check is skipped and no violation is reported.
            if (al1 != null && dd != null) {
                List<When> route = WorktimeUtilBasis.getRouteWorktime(al1);
                List<When> agreed = worktimeUtil.getAgreedWorktime(dd, dayRoute.getAssignedEmployee());
                if (!hoursWithin(route, agreed)) {
                    violations.add(new ViolationImpl(SubType.DayRoute_OutsideWorkHours, dayRoute.getId(), dayRoute.getDate()));
                }
            }
        }
        return violations;
    }

    // every planned period must be contained in some agreed period
    private boolean hoursWithin(List<When> planned, List<When> agreed) {
        // Null planned hours pass, while planned hours against null agreed hours fail. An empty
        // planned list also passes, because the loop never runs.
        if (planned == null) return true;
        if (agreed == null) return false;
        for (When p : planned) {
            boolean match = false;
            for (When a : agreed) {
                // Each planned period must fit inside a single agreed period on its own. A period
                // spanning two adjacent agreed periods fails unless one of them alone contains it.
                match |= a.contains(p);
            }
            if (!match) return false;
        }
        return true;
    }
}
