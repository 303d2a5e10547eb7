/*
 * Holds a duty day as an employee id and a date on top of the shared resource id, properties and
 * version, and links it back to its employee through getSourceId.
 */
package dk.jalrolix.dispatch.dutyroster.impl;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

public class DutyDayImpl extends AbstractAbstractResource implements DutyDay
{
  private String employeeId;
  private LocalDate date;
  
  public DutyDayImpl(String id, String emplopyeeId, LocalDate date, Map<String, String> properties, Version version)
  {
    super(id, properties, version);
    this.employeeId = emplopyeeId;
    this.date = date;
  }

  /**
   * Only the Employee class maps to a source id; any other class, even one implementing Employee,
   * gets null because equals compares the Class objects exactly.
   */
  @Override
  public String getSourceId(Class<? extends AbstractResource> type)
  {
    if (Employee.class.equals(type))
    {
      return employeeId;
    }
    return null;
  }

  @Override
  public LocalDate getDate()
  {
    return date;
  }
  
  @Override
  public String getEmployeeId()
  {
    return employeeId;
  }
}
