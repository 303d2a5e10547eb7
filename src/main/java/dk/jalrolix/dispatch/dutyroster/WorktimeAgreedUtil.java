/*
 * Answers on-duty and work-time questions for an employee and a date. It finds the duty day
 * through the duty roster service, or the employee through the employee provider from the day's
 * Employee source id. It then passes the duty day and useExternalWorktime's answer for that
 * employee and date to inherited WorktimeUtilBasis methods. The overloads differ only in which of
 * employee, date and duty day the caller already has.
 */
package dk.jalrolix.dispatch.dutyroster;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.List;

public class WorktimeAgreedUtil extends WorktimeUtilBasis{
    DutyRosterService dutyRosterService;
    ResourceProvider<Employee> employeeService;
    
    public WorktimeAgreedUtil(ResourceProvider<Employee> employeeService, DutyRosterService dutyRosterService) {
        this.employeeService = employeeService;
        this.dutyRosterService = dutyRosterService;
    }
    
    /** 
     * Returns whether the employee e is on duty on date
     */
    public boolean onDuty(Employee e, LocalDate date) {
        DutyDay dd = dutyRosterService.getDutyDay(e.getId(), date);
        // No duty day on that date means not on duty.
        return dd != null && onDuty(dd, useExternalWorktime(e, date));
    }
    
    
    public boolean onDuty(DutyDay dd) {
        // An employee the provider cannot find gives false.
        Employee e = employeeService.getResource(dd.getSourceId(Employee.class));
        return e != null && onDuty(dd, useExternalWorktime(e, dd.getDate()));
    }

    public List<When> getAgreedWorktime(Employee e, LocalDate date) {
        DutyDay dd = dutyRosterService.getDutyDay(e.getId(), date);
        // Returns null, not an empty list, when the employee has no duty day on that date.
        return dd != null ? getAgreedWorktime(dd, e) : null;
    }
    
    public List<When> getAgreedWorktime(DutyDay dd) {
        // Unlike onDuty, this makes no null check, so the provider's result is passed on as it is.
        Employee e = employeeService.getResource(dd.getSourceId(Employee.class));
        return getAgreedWorktime(dd,e);
    }

    public List<When> getReportedWorktime(DutyDay dd) {
        Employee e = employeeService.getResource(dd.getSourceId(Employee.class));
        return getReportedWorktime(dd,e);
    }

    public List<When> getReportedWorktime(DutyDay dd, Employee e) {
        // Decides per employee and the duty day's date whether external work time applies, before
        // the basis method computes the reported times.
        return getReportedWorktime(dd, useExternalWorktime(e, dd.getDate()));
    }

    public List<When> getAgreedWorktime(DutyDay dd, Employee e) {
        return getAgreedWorktime(dd, useExternalWorktime(e, dd.getDate()));
    }

    public boolean useExternalWorktime(DutyDay dd) {
        Employee e = employeeService.getResource(dd.getSourceId(Employee.class));
        return useExternalWorktime(e, dd.getDate());
    }

}
