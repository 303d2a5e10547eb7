/*
 * Flags a day-route header when it has no assigned employee or that employee is off duty on its
 * date. Otherwise it flags the header when the route's planned hours fall outside the employee's
 * agreed hours, each read from the activity log for that route or employee on that date. If either
 * activity log is missing, no hours violation is raised.
 */
package dk.jalrolix.dispatch.validation.dayroute;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.WorktimeUtilBasis;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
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

	public OutsideWorkHours(WorktimeAgreedUtil worktimeUtil, ActivityLogService activityLogService) {
		super(worktimeUtil);
		this.activityLogService = activityLogService;
	}

	@Override
	public List<Violation> calculate(DayRouteHeader dayRoute) {
		List<Violation> violations = new LinkedList<>();
		Employee e = dayRoute.getAssignedEmployee();
		if (e == null || !worktimeUtil.onDuty(e, dayRoute.getDate())) {
			violations.add(new ViolationImpl(SubType.DayRoute_NoEmployee, dayRoute.getId(), dayRoute.getDate()));
		} else {
			ActivityLog al1 = activityLogService.getActivityLogBySourceId(Route.class, dayRoute.getRouteId(), dayRoute.getDate());
			ActivityLog al2 = activityLogService.getActivityLogBySourceId(Employee.class, e.getId(), dayRoute.getDate());
			if (al1 != null && al2 != null) {
				List<When> route = WorktimeUtilBasis.getRouteWorktime(al1);
				List<When> agreed = worktimeUtil.getAgreedWorktime(al2, dayRoute.getAssignedEmployee());
				if (!hoursWithin(route, agreed)) {
					violations.add(new ViolationImpl(SubType.DayRoute_OutsideWorkHours, dayRoute.getId(), dayRoute.getDate()));
				}
			}
		}
		return violations;
	}
	
	private boolean hoursWithin(List<When> planned, List<When> agreed) {
		if(planned == null) {
			return true;
		}
		if(agreed == null) {
			return false;
		}
		// Each planned entry must satisfy contains for at least one single agreed entry. Planned
		// 08-12 against agreed 07-10 and 10-14 fails when neither agreed entry alone contains it,
		// even though the two together span it. An empty planned list passes.
		for(When p : planned) {
			boolean isSubsetOfAgreed = false;
			for (When a : agreed) {
				isSubsetOfAgreed |= a.contains(p);
			}
			if (!isSubsetOfAgreed) {
				return false;
			}
		}
		return true;
	}

}
