/*
 * Adds employee- and contract-aware lookups on top of the static profile helpers, and builds the
 * property updates for a day's time registrations. The instance methods resolve the employee by
 * source id and the contract through the two providers. They then convert the log to a DutyDay and
 * reuse the inherited static resolution. getTimeRegistrations is static and returns the property
 * values as a map.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.activity.impl.DayRouteTimeUtil;
import dk.jalrolix.dispatch.activity.impl.RouteSummaryUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.contract.WorktimeModel;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyDayApprovalStatus;
import dk.jalrolix.dispatch.dutyroster.DutyDayFactory;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.dutyroster.WorktimeUtilBasis;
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

  public ActivityProfileUtil(ResourceProvider<Employee> employeeService,
      ResourceProvider<Contract> contractService) {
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
    return getFinalActivityProfileFromActivityLog(toDutyRoster(al), c);
  }

  /**
   * A null log gives null; otherwise the DutyDay takes the log's id, source id, date, properties
   * and version.
   */
  public static DutyDay toDutyRoster(ActivityLog al) {
    return al != null ? DutyDayFactory.createDutyDay(al.getId(), al.getSourceId(), al.getDate(),
        al.getProperties(), al.getVersion()) : null;
  }

  public ActivityProfile getFinalActivityProfileFromActivityLog(DutyDay dd) {
    Employee e = employeeService.getResource(dd.getSourceId(Employee.class));
    if(e == null) {
      return null;
    }
    Contract c = ContractUtil.getContract(contractService, e);
    return getFinalActivityProfileFromActivityLog(dd, c);
  }

  /**
   * Keys are property names and values may be null. The registration profile and onDutyDefault are
   * always set. The final profile and finalWorktime are set only when a registration log exists,
   * the day is not ApprovedAndReported and the model is byRegistration or byRoute.
   */
  public static Map<String, String> getTimeRegistrations(Employee e, Contract contract,
      LocalDate date, ActivityProfile apByRoute, ActivityLog alReg, WorktimeFinalUtil worktimeUtil) {
    Map<String, String> propertyUpdateMap = new HashMap<String, String>();
    ActivityProfile apByRegistration = new ActivityProfile();
    if (alReg != null) {
      DutyDay ddReg = ActivityProfileUtil.toDutyRoster(alReg);
      boolean onDuty = WorktimeUtilBasis.onDuty(ddReg, e);
      // "3" is the on-duty activity code
      String activityCode = onDuty ? "3"
          : WorktimeUtilBasis.offDutyActivity(ddReg, e);
      // Each returned interval becomes an activity on the given date with the chosen code. The
      // activities are then inserted into the registration profile according to the contract.
      List<When> timeReg = onDuty ? worktimeUtil.calculateFinalWorktime(ddReg)
          : worktimeUtil.calculateFinalOffDutyTime(ddReg);
      if (timeReg != null) {
        List<Activity> activities = new LinkedList<Activity>();
        for (When w : timeReg) {
          activities.add(new Activity(new WhenDate(date, w), activityCode));
        }
        DayRouteTimeUtil.insertActivitiesByContract(apByRegistration, contract, activities);
      }

      DutyDayApprovalStatus status = DutyDayApprovalStatus.getStatus(ddReg);
      // Days that are approved and reported add no final keys to the map.
      if (status != DutyDayApprovalStatus.ApprovedAndReported) {
        WorktimeModel model = ContractUtil.getWorktimeModel(contract);
        ActivityProfile apDelta = ActivityProfileUtil.getEditedActivityProfileFromActivityLog(ddReg);
        switch (model) {
        // This case needs apByRegistration already filled by the insertion above. The edits are
        // laid over it, and the reported worktime is encoded, or null when there is none.
        case byRegistration:
          ActivityProfile apFinal = ActivityProfileUtil.getFinalActivityProfileFromActivityLog(apByRegistration, apDelta);
          List<When> reportedWorktime = worktimeUtil.getReportedWorktime(ddReg, e);
          propertyUpdateMap.put(ActivityLog.ACTIVITY_PROFILE_FINAL_PROPERTY, apFinal.encode());
          propertyUpdateMap.put("finalWorktime",
              reportedWorktime != null ? WorktimeUtilBasis.encodeWorktime(reportedWorktime) : null);
          break;
        // Lays the same edits over the caller's route profile and takes finalWorktime from that
        // route profile.
        case byRoute:
          apFinal = ActivityProfileUtil.getFinalActivityProfileFromActivityLog(apByRoute, apDelta);
          propertyUpdateMap.put(ActivityLog.ACTIVITY_PROFILE_FINAL_PROPERTY, apFinal.encode());
          propertyUpdateMap.put("finalWorktime",
              RouteSummaryUtil.getRouteWorktime(apByRoute));
          break;
        }
      }
    }
    propertyUpdateMap.put(ActivityLog.ACTIVITY_PROFILE_REGISTRATION_PROPERTY, apByRegistration.encode());
    // e is read here even when there is no registration log, so it must be non-null. An active
    // employee gets null; an inactive one gets its inactive state for the date.
    propertyUpdateMap.put("onDutyDefault",
        !e.isActiveOn(date) ? ActiveResourceUtil.getInactiveState(e, date) : null);
    return propertyUpdateMap;
  }

}
