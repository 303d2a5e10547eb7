/*
 * Exposes, as a cached attribute of an employee, that employee's duty day on one fixed date,
 * fetched from the duty-roster service by employee id.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.time.LocalDate;

public class EmployeeDutyDay extends AbstractResourceAttribute<Employee>
{
  private final DutyRosterService dutyRosterService;
  private final LocalDate date;

  public EmployeeDutyDay(DutyRosterService dutyRosterService, LocalDate date, String id)
  {
    super(id);
    this.dutyRosterService = dutyRosterService;
    this.date = date;
  }

  @Override
  public boolean isCached()
  {
    return true;
  }
  
  /**
   * Declares DutyDay as the value type, matching the object that getAttribute returns from the
   * service.
   */
  @Override
  public Class<?> getAttributeClass()
  {
    return DutyDay.class;
  }

	@Override
	public Object getAttribute(Employee employee)
	{
    return dutyRosterService.getDutyDay(employee.getId(), date);
	}
}
