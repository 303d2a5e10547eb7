/*
 * Works out the final worktime of an activity log. It finds the employee and contract behind the
 * log and hands the contract's worktime model to the inherited worktime helpers. The public
 * lookups return null when the employee or the log cannot be found. The private static method is
 * the shared end point for paths that let a stored value win.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.contract.WorktimeModel;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.List;

public class WorktimeFinalUtil extends WorktimeAgreedUtil {
    ResourceProvider<Contract> contractService;

    
    public WorktimeFinalUtil(ResourceProvider<Contract> contractService, ResourceProvider<Employee> employeeService, ActivityLogService activityLogService){
        super(employeeService, activityLogService);
        this.contractService = contractService;
    }

    /**
     * The log's source id is used as an employee id. If no employee matches, the result is null
     * and there is no fallback to a route.
     */
    public List<When> getFinalWorktime(ActivityLog al) {
        Employee e = employeeService.getResource(al.getSourceId());
        if(e != null){
            return getFinalWorktime(e, al);
        }
        return null;
    }

    // calculates final worktime
    public List<When> calculateFinalWorktime(ActivityLog al) {
        Employee e = employeeService.getResource(al.getSourceId());
        if(e != null){
            Contract c = ContractUtil.getContract(contractService, e);

            WorktimeModel model = ContractUtil.getWorktimeModel(c);
            // Passing true skips any stored "finalWorktime" property, so the result is recomputed
            // from the model, for example the reported worktime under byRegistration.
            return getFinalWorktime(al, model, true, useExternalWorktime(e, al.getDate()));
        }
        return null;
    }

    // calculates final off-duty time
    public List<When> calculateFinalOffDutyTime(ActivityLog al) {
        Employee e = employeeService.getResource(al.getSourceId());
        if(e != null){
            Contract c = ContractUtil.getContract(contractService, e);

            WorktimeModel model = ContractUtil.getWorktimeModel(c);
            return getFinalOffDutyTime(al, model, true, useExternalWorktime(e, al.getDate()));
        }
        return null;
    }

    public List<When> getFinalWorktime(Employee e, LocalDate date) {
        // Only the employee's own log for that date is used; if there is no such log, the result
        // is null.
        ActivityLog al = activityLogService.getActivityLogBySourceId(Employee.class, e.getId(), date);
        if(al!=null){
            return getFinalWorktime(e, al);
        } else {
            return null;
        }
    }

    public List<When> getFinalWorktime(Employee e, ActivityLog al) {
        Contract c = ContractUtil.getContract(contractService, e);
        return WorktimeFinalUtil.getFinalWorktime(c, al, e);
    }

    public List<When> getFinalWorktime(DayRouteHeader r, ActivityLog al) {
        String id = r.getAssignedEmployeeId();
        Employee e = employeeService.getResource(id);
        Contract c;
        if(e != null){
            c = ContractUtil.getContract(contractService, e);
        } else { // fall back to identifying contract from route
            // When no employee resolves, the contract comes from the route and e stays null, so
            // external worktime is not used for this call.
            c = ContractUtil.getContract(contractService, r);
        }
        return WorktimeFinalUtil.getFinalWorktime(c, al, e);
    }

    private static List<When> getFinalWorktime(Contract c, ActivityLog al, Employee e){
        WorktimeModel model = ContractUtil.getWorktimeModel(c);
        // Passing false lets a stored "finalWorktime" property take precedence over the
        // calculation from the model.
        return getFinalWorktime(al, model, false, useExternalWorktime(e, al.getDate()));
    }

}
