/*
 * Reads worktime interval lists that are stored as encoded strings in duty day and resource
 * properties, and resolves them through fallback chains. Reported time falls back to agreed time,
 * and agreed time falls back to external or scheduled time. Final time uses a stored override or
 * the chain picked by the contract's worktime model. Every property is decoded through
 * HoursJSONConverter, and a missing property gives null rather than an empty list, so any getter
 * here can return null. The off-duty helpers read the onDuty and onDutyDefault properties, and
 * onDuty checks them together with the agreed time's total duration.
 */
package dk.jalrolix.dispatch.dutyroster;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.contract.WorktimeModel;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeUtil;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

public class WorktimeUtilBasis {
	/**
	 * Property keys that hasEditableWorktimeChanged compares; adding a key here makes a change to
	 * that property count as an edit.
	 */
	private static final List<String> editableWorktimes = List.of(
			"externalWorktime",
			"agreedWorktime",
			"reportedWorktime",
			"apDelta");
	
	/**
	 * Has any of the editable worktimes been changed?
	 */
	public static boolean hasEditableWorktimeChanged(final DutyDay prev, final DutyDay updated) {
		// Yields true as soon as one key differs; Objects.equals treats two nulls as equal, so a
		// key absent on both days counts as unchanged.
		return !editableWorktimes.stream()
				.allMatch(k -> Objects.equals(prev.getProperty(k), 
						updated.getProperty(k)));
	}
	
	/**
	 * Returns null when the property is not set, and only a non-null encoding is decoded.
	 */
	private static List<When> getRawWorktime(AbstractResource resource, String type) {
		List<When> whens = null;
    	String encoding = resource.getProperty(type);
    	if (encoding != null) {
    		whens = decodeWorktime(encoding);
    	} 
    	return whens;
	}
	
	public static List<When> getScheduledWorktime(DutyDay dd) {
		return getRawWorktime(dd, "scheduledWorktime");
	}
	
	public static List<When> getExternalWorktime(DutyDay dd) {
		return getRawWorktime(dd, "externalWorktime");
	}
	
	/**
	 * With external worktime, the external property wins and agreed is the fallback. Otherwise
	 * agreed, then scheduled, is used only when the off-duty marker is null or the string "true";
	 * any other marker, such as an activity id, gives null.
	 */
	protected static List<When> getAgreedWorktime(DutyDay dd, boolean externalWorktime) {
		List<When> whens = null;
		if(externalWorktime) {
			whens = getRawWorktime(dd, "externalWorktime");
			if(whens == null) {
				whens = getRawWorktime(dd, "agreedWorktime");
			}
		} else {
			final String offDuty = offDutyActivity(dd);
			if(offDuty == null || offDuty.equals("true")) {
				whens = getRawWorktime(dd, "agreedWorktime");
				if(whens == null) {
					whens = getScheduledWorktime(dd);
				}
			}
		}
		return whens;
	}
	
	/**
	 * Same chain as getAgreedWorktime but without the off-duty check, so a day marked with an
	 * off-duty activity still returns its agreed or scheduled time.
	 */
	protected static List<When> getAgreedOffDutyTime(DutyDay dd, boolean externalWorktime) {
		List<When> whens = null;
		if(externalWorktime) {
			whens = getRawWorktime(dd, "externalWorktime");
			if(whens == null) {
				whens = getRawWorktime(dd, "agreedWorktime");
			}
		} else {
			whens = getRawWorktime(dd, "agreedWorktime");
			if(whens == null) {
				whens = getScheduledWorktime(dd);
			}
		}
		return whens;
	}
	
	
	/**
	 * A stored reportedWorktime always wins; otherwise the agreed chain applies, which can still
	 * give null.
	 */
	protected static List<When> getReportedWorktime(DutyDay dd, boolean externalWorktime) {
		List<When> whens = getRawWorktime(dd, "reportedWorktime");
		if (whens == null) {
			whens = getAgreedWorktime(dd, externalWorktime);			
		}
		return whens;
	}
	
	private static List<When> getReportedOffDutyTime(DutyDay dd, boolean externalWorktime) {
		List<When> whens = getRawWorktime(dd, "reportedWorktime");
		if (whens == null) {
			whens = getAgreedOffDutyTime(dd, externalWorktime);			
		}
		return whens;
	}
	
	public static List<When> getRouteWorktime(DutyDay dd) {
		return getRawWorktime(dd, "routeWorktime");
	}

	public static List<When> getRouteWorktime(ActivityLog al) {
		return getRawWorktime(al, "routeWorktime");
	}

	/**
	 * Unless ignoreProperty is set, a stored finalWorktime overrides the model. byRoute uses
	 * routeWorktime, byRegistration the reported chain, and any other model returns null, since
	 * whens is null whenever it reaches the end.
	 */
	protected static List<When> getFinalWorktime(DutyDay dd, 
			WorktimeModel model, 
			boolean ignoreProperty,
			boolean externalWorktime) {
		List<When> whens = null;
		if(!ignoreProperty) {
			whens = getRawWorktime(dd, "finalWorktime");
			if (whens != null) {
				return whens;
			}			
		}
		switch (model) {
		case byRoute:
			return getRouteWorktime(dd);
		case byRegistration:
			return getReportedWorktime(dd, externalWorktime);
		}
		// fall-back to default
		return whens;
	}
	
	/**
	 * Differs from getFinalWorktime in two cases: byRoute gives null instead of route time, and
	 * byRegistration follows getReportedOffDutyTime, which does not filter on the off-duty marker.
	 */
	protected static List<When> getFinalOffDutyTime(DutyDay dd, 
			WorktimeModel model, 
			boolean ignoreProperty,
			boolean externalWorktime) {
		List<When> whens = null;
		if(!ignoreProperty) {
			whens = getRawWorktime(dd, "finalWorktime");
			if (whens != null) {
				return whens;
			}			
		}
		switch (model) {
		case byRoute:
			return whens;
		case byRegistration:
			return getReportedOffDutyTime(dd, externalWorktime);
		}
		// fall-back to default
		return whens;
	}
		
	/**
	 * The explicit onDuty property overrides onDutyDefault; null means neither is set.
	 */
	public static String offDutyActivity(final DutyDay dd) {
		final String onDuty = dd.getProperty("onDuty");
		if(onDuty != null) {
			return onDuty;
		}
		return dd.getProperty("onDutyDefault");
	}
	
	/**
	 * An inactive state of the employee on the day's date takes precedence over the day's own
	 * off-duty properties.
	 */
	public static String offDutyActivity(final DutyDay dd, Employee e) {
		final var inactiveState = ActiveResourceUtil.getInactiveState(e, dd.getDate());
		if(inactiveState != null) {
			return inactiveState;
		}
		return offDutyActivity(dd);
	}
	
	/**
	 * With external worktime the off-duty marker is ignored. Otherwise the day counts as on duty
	 * only if the marker is null or "true" and the agreed chain gives a total duration above zero;
	 * intervals totalling zero count as off duty.
	 */
	protected static boolean onDuty(DutyDay dd, boolean externalWorktime) {
		final String offDuty = offDutyActivity(dd);
		// require that the duty roster does not have a fixed value (e.g. override)
		if(externalWorktime || offDuty == null || offDuty.equals("true")) {
			final List<When> workday = getAgreedWorktime(dd, externalWorktime);
			return workday != null ? When.getTotalDuration(workday) > 0 : false;
		} else {
			return false;
		}
	}
	
	/**
	 * The employee must be active on the date before the roster is checked; e is dereferenced
	 * here, so it must not be null.
	 */
	public static boolean onDuty(final DutyDay dd, Employee e) {
		return e.isActiveOn(dd.getDate()) && onDuty(dd, useExternalWorktime(e, dd.getDate()));
	}
	
	public static String encodeWorktime(final List<When> worktime) {
		return HoursJSONConverter.timeEncoding(worktime);
	}
	
	public static List<When> decodeWorktime(final String encoding) {
		return HoursJSONConverter.timeDecoding(encoding);
	}
	
	/**
	 * A null employee means the external duty roster is not used.
	 */
	public static boolean useExternalWorktime(final Employee assignedEmployee, 
			final LocalDate date) {
		return assignedEmployee != null && EmployeeUtil.isUsingExternalDutyRoster(assignedEmployee, date);
	}

}
