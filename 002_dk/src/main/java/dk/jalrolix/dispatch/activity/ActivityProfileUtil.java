/*
 * Builds on the static profile helpers with lookups of an employee's contract, and computes the
 * property values to store on an employee's registration log for one date. getTimeRegistrations
 * turns the calculated on-duty or off-duty time ranges into activities with one activity code and
 * inserts them into a registration profile according to the contract. Unless the log is approved
 * and reported, it also derives "apFinal" and "finalWorktime" from the contract's worktime model,
 * combining either the registration or the route profile with the log's "apDelta". The returned
 * map always holds "apRegistration" and "onDutyDefault".
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.activity.impl.DayRouteTimeUtil;
import dk.jalrolix.dispatch.activity.impl.RouteSummaryUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.contract.WorktimeModel;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ActivityProfileUtil extends ActivityProfileDayRouteUtil {

    private ResourceProvider<Employee> employeeService;
    private ResourceProvider<Contract> contractService;

    public ActivityProfileUtil(ResourceProvider<Employee> employeeService, ResourceProvider<Contract> contractService) {
        this.employeeService = employeeService;
        this.contractService = contractService;
    }

    /**
     * Returns null when no employee matches the log's source id.
     */
    public ActivityProfile getFinalActivityProfileFromActivityLog(ActivityLog al) {
        Employee e = employeeService.getResource(al.getSourceId());
        return e != null ? getFinalActivityProfileFromActivityLog(al, e) : null;
    }

    public ActivityProfile getFinalActivityProfileFromActivityLog(ActivityLog al, Employee e) {
        Contract c = ContractUtil.getContract(contractService, e);
        return getFinalActivityProfileFromActivityLog(al, c);
    }

    /**
     * apByRoute is read only under the byRoute worktime model, and alReg may be null, in which
     * case only the two always-present keys are returned.
     */
    public static Map<String, String> getTimeRegistrations(Employee e, Contract contract, LocalDate date, ActivityProfile apByRoute, ActivityLog alReg, WorktimeFinalUtil worktimeUtil) {
        Map<String, String> propertyUpdateMap = new HashMap<>();
        ActivityProfile apByRegistration = new ActivityProfile();
        if (alReg != null) {
            boolean onDuty = WorktimeUtilBasis.onDuty(alReg, e);
            // On duty, every activity gets code "3"; off duty, the code comes from offDutyActivity
            // for the log and employee.
            String activityCode = onDuty ? "3" : WorktimeUtilBasis.offDutyActivity(alReg, e);
            List<When> timeReg = onDuty ? worktimeUtil.calculateFinalWorktime(alReg) : worktimeUtil.calculateFinalOffDutyTime(alReg);
            // When no time ranges are calculated, apByRegistration stays empty but is still
            // encoded into "apRegistration" below.
            if (timeReg != null) {
                List<Activity> activities = new LinkedList<>();
                for (When w : timeReg) {
                    activities.add(new Activity(new WhenDate(date, w), activityCode));
                }
                DayRouteTimeUtil.insertActivitiesByContract(apByRegistration, contract, activities);
            }
            ActivityLogApprovalStatus status = ActivityLogApprovalStatus.getStatus(alReg);
            // For a log that is ApprovedAndReported, "apFinal" and "finalWorktime" are left out of
            // the map entirely.
            if (status != ActivityLogApprovalStatus.ApprovedAndReported) {
                WorktimeModel model = ContractUtil.getWorktimeModel(contract);
                ActivityProfile apDelta = getEditedActivityProfileFromActivityLog(alReg);
                switch (model) {
                    // Final profile is the registration profile combined with the delta, and
                    // finalWorktime is the encoded reported worktime, or null when none is
                    // reported.
                    case byRegistration:
                        ActivityProfile apFinal = ActivityProfileUtil.getFinalActivityProfileFromActivityLog(apByRegistration, apDelta);
                        List<When> reportedWorktime = worktimeUtil.getReportedWorktime(alReg, e);
                        propertyUpdateMap.put("apFinal", apFinal.encode());
                        propertyUpdateMap.put("finalWorktime", reportedWorktime != null ? WorktimeUtilBasis.encodeWorktime(reportedWorktime) : null);
                        break;
                    case byRoute:
                        // Final profile is the route profile combined with the delta, while
                        // finalWorktime is derived from apByRoute alone, without the delta.
                        apFinal = ActivityProfileUtil.getFinalActivityProfileFromActivityLog(apByRoute, apDelta);
                        propertyUpdateMap.put("apFinal", apFinal.encode());
                        propertyUpdateMap.put("finalWorktime", RouteSummaryUtil.getRouteWorktime(apByRoute));
                        break;
                }
            }
        }
        propertyUpdateMap.put("apRegistration", apByRegistration.encode());
        // Holds the inactive state only when the employee is not active on the date, and null
        // otherwise.
        propertyUpdateMap.put("onDutyDefault", !e.isActiveOn(date) ? ActiveResourceUtil.getInactiveState(e, date) : null);
        return propertyUpdateMap;
    }
}
