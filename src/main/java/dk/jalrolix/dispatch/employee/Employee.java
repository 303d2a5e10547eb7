package dk.jalrolix.dispatch.employee;

import dk.jalrolix.dispatch.admin.Person;
import dk.jalrolix.dispatch.time.HoursSchedule;

/**
 * A person with a working schedule. The two constants are keys into the employee's string
 * properties.
 */
public interface Employee extends Person {
  /**
   * The property key for using external roster.
   */
  final static String PROPERTY_EXTERNAL_DUTYROSTER = "useExternalDutyRoster";
  
  /**
   * Property key for employees working hours
   */
  final static String PROPERTY_WORKINGHOURS = "workSchedule";
  
  /**
   * Working hours of the employee.
   * @return Working hours schedule.
   */
  HoursSchedule getWorkSchedule();
  
}
