/*
 * Exposes, as a read-only text attribute of a duty day, the time one activity type takes in that
 * day's final activity profile. The profile comes from an ActivityProfileUtil built from the
 * employee and contract providers, and the time is formatted by TimeFormat; a null day or a day
 * with no profile gives the text "0".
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

public class DutyDayTime extends AbstractResourceAttribute<DutyDay>
{
  /**
   * Key passed unchanged to ActivityProfile.getTime to select which activity type's time is
   * returned.
   */
  private String activityType;
  private ActivityProfileUtil activityProfileUtil;
  
  public DutyDayTime(String id, 
      ResourceProvider<Employee> employeeService, 
      ResourceProvider<Contract> contactService, 
      String activityType)
  {
    super(id);
    this.activityType = activityType;
    activityProfileUtil = new ActivityProfileUtil(employeeService, contactService);
  }
  
	@Override
	public Object getAttribute(DutyDay dutyDay)
	{
    // A null day skips the profile lookup, so it ends in the same "0" branch as a day without a
    // profile.
    ActivityProfile activityProfile = dutyDay != null ? activityProfileUtil.getFinalActivityProfileFromActivityLog(dutyDay) : null; 
    if (activityProfile == null)
    {
      return "0";
    }
    else
    {
      Double time = activityProfile.getTime(activityType);
      return TimeFormat.print(time);
    }
	}}
