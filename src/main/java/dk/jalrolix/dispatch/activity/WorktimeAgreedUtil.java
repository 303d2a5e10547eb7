/*
 * Finds the employee or activity log that the WorktimeUtilBasis checks need, then delegates to
 * them with useExternalWorktime for that employee and date as flag. Lookups by employee and date
 * go through the activity log service, and lookups by log go through the employee service using
 * the log's source id.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.List;

public class WorktimeAgreedUtil extends WorktimeUtilBasis {

    ActivityLogService activityLogService;
    ResourceProvider<Employee> employeeService;

    public WorktimeAgreedUtil(ResourceProvider<Employee> employeeService, 
            ActivityLogService activityLogService) {
        this.employeeService = employeeService;
        this.activityLogService = activityLogService;
    }
 
    /**
     * No activity log for the employee on that date means not on duty.
     */
    public boolean onDuty(Employee e, LocalDate date) {
        ActivityLog al = activityLogService.getActivityLogBySourceId(Employee.class, e.getId(), date);
        return al != null ? onDuty(al, useExternalWorktime(e, date)) : false;
    }
    
    public boolean onDuty(ActivityLog al) {
        Employee e = employeeService.getResource(al.getSourceId());
        // An unknown employee means not on duty.
        return e != null ? onDuty(al, useExternalWorktime(e, al.getDate())) : false;
    }
    
    public List<When> getAgreedWorktime(Employee e, LocalDate date) {
        ActivityLog al = activityLogService.getActivityLogBySourceId(Employee.class, e.getId(), date);
        // Returns null when the employee has no activity log on that date.
        return al != null ? getAgreedWorktime(al, e) : null;
    }
    
    public List<When> getAgreedWorktime(ActivityLog al) {
        Employee e = employeeService.getResource(al.getSourceId());
        return getAgreedWorktime(al, e);
    }
    
    public List<When> getReportedWorktime(ActivityLog al) {
        Employee e = employeeService.getResource(al.getSourceId());
        return getReportedWorktime(al, e);
    }
    
    public List<When> getReportedWorktime(ActivityLog al, Employee e) {
        // The external-worktime flag is taken for the log's own date.
        return getReportedWorktime(al, useExternalWorktime(e, al.getDate()));
    }
    
    public List<When> getAgreedWorktime(ActivityLog al, Employee e) {
        return getAgreedWorktime(al, useExternalWorktime(e, al.getDate()));
    }
    
    public boolean useExternalWorktime(ActivityLog al) {
        Employee e = employeeService.getResource(al.getSourceId());
        return useExternalWorktime(e, al.getDate());
    }
}
