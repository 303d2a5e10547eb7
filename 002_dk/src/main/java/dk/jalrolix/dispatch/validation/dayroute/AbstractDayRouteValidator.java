/*
 * Base for checks on day-route headers: it dates each header by its own date, skips headers dated
 * before today, and compares previous and current versions of headers, routes, employees and
 * activity logs to decide whether a re-check is due. A null previous version always counts as
 * needing validation. Subclasses use the shared WorktimeAgreedUtil both here and in their own
 * calculations.
 */
package dk.jalrolix.dispatch.validation.dayroute;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.WorktimeUtilBasis;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.validation.impl.AbstractResourceValidator;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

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
		// Headers dated today stay included; only strictly earlier dates are dropped.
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
		return prev == null || !Objects.equals(
				EmployeeUtil.getExternalDutyRosterDate(prev),
				EmployeeUtil.getExternalDutyRosterDate(current));
	}
	
	@Override
	public boolean isValidationNeeded(ActivityLog prev, ActivityLog current) {
		boolean update = prev == null;
		// The XOR triggers a re-check when on-duty status flips in either direction, but not while
		// it stays on or stays off; short-circuiting means prev is non-null here.
		update = update || (worktimeUtil.onDuty(prev) ^ worktimeUtil.onDuty(current));
		update = update || hoursChanged(worktimeUtil.getAgreedWorktime(prev), worktimeUtil.getAgreedWorktime(current));
		update = update || hoursChanged(WorktimeUtilBasis.getRouteWorktime(prev), WorktimeUtilBasis.getRouteWorktime(current));	
		return update;
	}
	
	/**
	 * True when exactly one list is null, or when some entry of either list has no equal entry in
	 * the other; both null counts as unchanged.
	 */
	private boolean hoursChanged(List<When> before, List<When> after) {
		if (before == null && after == null) {
			return false;
		}
		if (before == null ^ after == null) {
			return true;
		}
		// The loop and the containsAll at the end test inclusion in both directions and ignore
		// duplicates: before [A, A] and after [A] count as unchanged, while before [A] and after
		// [A, B] pass the loop but fail containsAll, which reports a change.
		for(When p : before) {
			boolean match = false;
			for (When a : after) {
				match |= a.equals(p);
			}
			if (!match) {
				return true;
			}
		}
		return !before.containsAll(after);
	}
}
