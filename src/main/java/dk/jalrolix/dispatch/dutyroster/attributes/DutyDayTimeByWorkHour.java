/*
 * Exposes, as a text attribute of a duty day, the time one activity type takes within one time
 * interval, read from the day's final activity profile. The profile is built by an
 * ActivityProfileUtil from the employee and contract providers; a null day or missing profile
 * yields "0", otherwise the time is formatted by TimeFormat.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.TimeFormat;

public class DutyDayTimeByWorkHour extends AbstractResourceAttribute<DutyDay>
{
  /**
   * Interval key used to narrow the activity type's time; the factory passes "1", "2" or "3" for
   * ids ending in dayinterval, eveninginterval and nightinterval.
   */
  private String timeIntervalId;
  private String activityType;
  private ActivityProfileUtil activityProfileUtil;

  public DutyDayTimeByWorkHour(String id,
      ResourceProvider<Employee> employeeService, 
      ResourceProvider<Contract> contractService, 
      String timeIntervalId,
      String activityType)
  {
    super(id);
    this.activityType = activityType;
    this.timeIntervalId = timeIntervalId;
    activityProfileUtil = new ActivityProfileUtil(employeeService, contractService);
  }
  
	@Override
	public Object getAttribute(DutyDay dutyDay)
	{
	  ActivityProfile activityProfile = dutyDay != null ? activityProfileUtil.getFinalActivityProfileFromActivityLog(dutyDay) : null;
	
    if (activityProfile == null)
    {
      return "0";
    }
    else
    {
      // getTime takes the activity type first and the interval second, the reverse of the order in
      // which the constructor receives them.
      Double time = activityProfile.getTime(activityType, timeIntervalId);
      return TimeFormat.print(time);
    }
	}
}
