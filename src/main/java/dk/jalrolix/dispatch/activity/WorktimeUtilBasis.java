package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.contract.WorktimeModel;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeUtil;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/** 
 * Helper methods to get the different types of worktime on a ActivityLog.
 */
public class WorktimeUtilBasis {
    
    /**
     * Properties compared by hasEditableWorktimeChanged. A new user-editable worktime property
     * must be listed here, or changes to it go undetected.
     */
    private static final List<String> editableWorktimes = List.of("externalWorktime", "agreedWorktime", "reportedWorktime", "apDelta");

    /**
     * Check if a worktime (as defined by <code>editableWorktimes</code>) has changed when moving from one ActivityLog to another.
     * 
     * @param prev ActivityLog that changes should be based on
     * @param updated ActivityLog with new values
     * @return true if <code>updated</code> has a value in any of <code>editableWorktimes</code>, that is different than in <code>prev</code>
     */
    public static boolean hasEditableWorktimeChanged(ActivityLog prev, ActivityLog updated){
        // Compares the raw serialized strings. Two absent properties count as equal, but the same
        // hours encoded differently count as a change.
        return !editableWorktimes.stream()
                                    .allMatch(key ->Objects.equals(prev.getProperty(key), updated.getProperty(key)));
    }

    /**
     * Get a raw list of worktimes. All worktimes are represented as a serialized list of {@linkplain When}.
     * 
     * @param al ActivityLog
     * @param type type of worktime
     * @return as stored in ActivityLog
     */
    private static List<When> getRawWorktime(ActivityLog al, String type){
        // Null means the property is absent, which lets callers fall through to the next source.
        List<When> whens = null;
        String value = al.getProperty(type);
        if(value != null){
            whens = decodeWorktime(value);
        }
        return whens;
    }

    public static List<When> getScheduledWorktime(ActivityLog al){
        return getRawWorktime(al, "scheduledWorktime");
    }

    public static List<When> getExternalWorktime(ActivityLog al){
        return getRawWorktime(al, "externalWorktime");
    }

    /**
     * With an external roster, externalWorktime is tried, then agreedWorktime; "onDuty" is ignored
     * and scheduled time is never used. Otherwise agreedWorktime, then scheduledWorktime, is
     * returned only when the on-duty value is absent or "true". Any other value gives null.
     */
    protected static List<When> getAgreedWorktime(ActivityLog al, boolean externalWorktime){
        List<When> whens = null;
        if(externalWorktime){
            whens = getRawWorktime(al, "externalWorktime");
            if(whens == null){
                whens = getRawWorktime(al, "agreedWorktime");
            }
        } else {
            String value = offDutyActivity(al);
            if(value == null || value.equals("true")){
                whens = getRawWorktime(al, "agreedWorktime");
                if(whens == null){
                    whens = getScheduledWorktime(al);
                }
            }
        }
        return whens;
    }

    /**
     * Same fallback chain as getAgreedWorktime but without the on-duty check, so off-duty days
     * still yield times.
     */
    protected static List<When> getAgreedOffDutyTime(ActivityLog al, boolean externalWorktime){
        List<When> whens = null;
        if(externalWorktime){
            whens = getRawWorktime(al, "externalWorktime");
            if(whens == null){
                whens = getRawWorktime(al, "agreedWorktime");
            }
        } else {
            whens = getRawWorktime(al, "agreedWorktime");
            if(whens == null){
                whens = getScheduledWorktime(al);
            }
        }
        return whens;
    }

    /**
     * Get reported worktime.
     * 
     * @return "reportedWorktime" property on <code>al</code> if it exists. Otherwise, agreed worktime.
     */
    protected static List<When> getReportedWorktime(ActivityLog al, boolean externalWorktime){
        // A stored reported worktime overrides the whole agreed fallback chain.
        List<When> whens = getRawWorktime(al, "reportedWorktime");
        if(whens == null){
            whens = getAgreedWorktime(al, externalWorktime);
        }
        return whens;
    }

    private static List<When> getReportedOffDutyTime(ActivityLog al, boolean externalWorktime){
        List<When> whens = getRawWorktime(al, "reportedWorktime");
        if(whens == null){
            whens = getAgreedOffDutyTime(al, externalWorktime);
        }
        return whens;
    }

    public static List<When> getRouteWorktime(ActivityLog al){
        return getRawWorktime(al, "routeWorktime");
    }

    /**
     * model must be non-null, since a switch on null throws NullPointerException. byRegistration
     * yields reported, falling back to agreed. byRoute yields routeWorktime. Any other model
     * yields null.
     */
    protected static List<When> getFinalWorktime(ActivityLog al, WorktimeModel model, boolean ignoreProperty, boolean externalWorktime){
        List<When> whens = null;
        if(!ignoreProperty){
            // get from ActivityLog
            whens = getRawWorktime(al, "finalWorktime");
            if(whens != null){
                return whens;
            }
        }

        // then calculate final worktime according to the worktime model
        switch(model){
            case byRegistration:
                return getReportedWorktime(al, externalWorktime);
            case byRoute:
                return getRouteWorktime(al);
            default:
        }
        return whens;
    }

    /**
     * Only byRegistration is calculated here; byRoute and other models return null unless a stored
     * "finalWorktime" was found.
     */
    protected static List<When> getFinalOffDutyTime(ActivityLog al, WorktimeModel model, boolean ignoreProperty, boolean externalWorktime){
        List<When> whens = null;
        if(!ignoreProperty){
            // get from ActivityLog
            whens = getRawWorktime(al, "finalWorktime");
            if(whens != null){
                return whens;
            }
        }

        // then calculate final worktime according to the worktime model
        switch(model){
            case byRegistration:
                return getReportedOffDutyTime(al, externalWorktime);
            case byRoute:
            default:
        }
        return whens;
    }


    /**
     * Returns the log's "onDuty" value if set, else "onDutyDefault". Null when neither exists.
     */
    public static String offDutyActivity(ActivityLog al){
        String onDutyValue = al.getProperty("onDuty");
        // either log-specific value or default value
        return (onDutyValue != null)?onDutyValue:al.getProperty("onDutyDefault");
    }

    public static String offDutyActivity(ActivityLog al, Employee e) {
        // An inactive state of the employee on the log date takes precedence over the log's own
        // values.
        String inactiveState = ActiveResourceUtil.getInactiveState(e, al.getDate());
        return inactiveState != null ? inactiveState : offDutyActivity(al);
    }

    /**
     * Is employee on duty for this activity log entry?
     * 
     * @param al
     * @return false if either {@link #offDutyActivity(ActivityLog)} exists and does not have the value "true" or agreedWorktime has no hours.
     */
    protected static boolean onDuty(ActivityLog al, boolean externalWorktime){
        String value = offDutyActivity(al);
        // Under an external roster the on-duty flag is ignored and only the worktime hours decide.
        if(!externalWorktime && value != null && !value.equals("true")){
            return false;
        }

        List<When> workday = WorktimeUtilBasis.getAgreedWorktime(al, externalWorktime);
        // Missing worktime or a total duration of zero means off duty.
        return (workday!=null)?(When.getTotalDuration(workday)>0):false;
    }

    public static boolean onDuty(ActivityLog al, Employee e){
        // An employee inactive on the log date is never on duty, whatever the worktime says.
        return e.isActiveOn(al.getDate()) && onDuty(al, useExternalWorktime(e, al.getDate()));
    }

    /**
     * Serialise worktime to a JSON representation
     * 
     * @param worktime
     * @return JSON representation
     */
    public static String encodeWorktime(List<When> worktime){
        return HoursJSONConverter.timeEncoding(worktime);
    }

    /**
     * Deserialize worktime from JSON representation
     * 
     * @param encoding
     * @return List of {@linkplain When} representing worktime
     */
    public static List<When> decodeWorktime(String encoding){
        return HoursJSONConverter.timeDecoding(encoding);
    }

    public static boolean useExternalWorktime(Employee assignedEmployee, LocalDate date){
        // A null employee counts as not using an external duty roster.
        return assignedEmployee != null && EmployeeUtil.isUsingExternalDutyRoster(assignedEmployee, date);
    }
}
