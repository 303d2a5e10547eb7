/*
 * Extends the agreed-time helper with final work time. It resolves the employee's contract, takes
 * its worktime model from ContractUtil, and passes the model, the duty day and the
 * external-worktime choice to static WorktimeUtilBasis methods. The get methods pass false as the
 * third argument and the calculate methods pass true.
 */
package dk.jalrolix.dispatch.dutyroster;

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

    public WorktimeFinalUtil(ResourceProvider<Contract> contractService, ResourceProvider<Employee> employeeService, DutyRosterService dutyRosterService) {
        super(employeeService, dutyRosterService);
        this.contractService = contractService;
    }

    public List<When> getFinalWorktime(DutyDay dd) {
        Employee e = employeeService.getResource(dd.getSourceId(Employee.class));
        // An employee the provider cannot find yields null rather than an empty list.
        return e != null ? getFinalWorktime(e, dd) : null;
    }

    public List<When> calculateFinalWorktime(DutyDay dd) {
        Employee e = employeeService.getResource(dd.getSourceId(Employee.class));
        
        if (e != null) {
            // Both calculate methods follow the same steps: employee, then contract, then worktime
            // model. They differ only in asking the basis for work time or for off-duty time.
            Contract c = ContractUtil.getContract(contractService, e);
            WorktimeModel model = ContractUtil.getWorktimeModel(c);
            return WorktimeUtilBasis.getFinalWorktime(dd, model, true, useExternalWorktime(e, dd.getDate()));
        }

        return null;
    }

    public List<When> calculateFinalOffDutyTime(DutyDay dd) {
        Employee e = employeeService.getResource(dd.getSourceId(Employee.class));

        if (e != null) {
            Contract c = ContractUtil.getContract(contractService, e);
            WorktimeModel model = ContractUtil.getWorktimeModel(c);
            // Returns null when the duty day's employee cannot be found.
            return WorktimeUtilBasis.getFinalOffDutyTime(dd, model, true, useExternalWorktime(e, dd.getDate()));
        }

        return null;
    }
    
    public List<When> getFinalWorktime(Employee e, LocalDate date) {
        DutyDay dd = dutyRosterService.getDutyDay(e.getId(), date);
        // Returns null when the employee has no duty day on that date.
        return dd != null ? getFinalWorktime(e, dd) : null;
    }

    public List<When> getFinalWorktime(Employee e, DutyDay dd) {

        // Resolves this employee's contract and hands off to the shared private step.
        Contract c = ContractUtil.getContract(contractService, e);
        return getFinalWorktime(c,dd, e);
    }
    
    public List<When> getFinalWorktime(DayRouteHeader r, DutyDay dd) {

        // For a day route, the employee comes from the route's assigned employee id.
        String id = r.getAssignedEmployeeId();
        Employee e = employeeService.getResource(id);
        
        // The contract comes from the employee when the provider finds one, otherwise from the
        // route itself. In the route case e may be null and is still passed on.
        Contract c = e != null ? ContractUtil.getContract(contractService, e) : ContractUtil.getContract(contractService,r);
        return getFinalWorktime(c,dd, e);
    }

    /**
     * This shared final step is static, so the useExternalWorktime it calls must be the static
     * method of the basis class.
     */
    private static List<When> getFinalWorktime(Contract c, DutyDay dd, Employee e) {
        WorktimeModel model = ContractUtil.getWorktimeModel(c);
        return WorktimeUtilBasis.getFinalWorktime(dd, model, false, useExternalWorktime(e, dd.getDate()));
    }
}
