package dk.jalrolix.dispatch.employee;

import dk.jalrolix.dispatch.time.DateFormatter;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Map;

public class EmployeeUtil {
  
  /**
   * Return if the dispatch intends to use external duty rosters.
   * @param e The employee.
   * @param date The date. 
   * @return Return true if external duty roster is used.
   */
  public static boolean isUsingExternalDutyRoster(Employee e, LocalDate date) {
    // The property holds the date from which the external roster applies. An unset property means
    // it is never used.
    String since = e.getProperty(Employee.PROPERTY_EXTERNAL_DUTYROSTER);
    if(since != null) {
      try {
        // The start date is inclusive: the result is true on that date and on every later date.
        return !DateFormatter.parseDateOnly(since).isAfter(date);
      } catch (ParseException e1) {
        e1.printStackTrace();
        return true;
      }
    }
    return false;
  }
  
  /**
   * The date for using external duty roster.
   * @param e The employee.
   * @return The date of use of external duty roster or null. 
   */
  public static LocalDate getExternalDutyRosterDate(Employee e) {
    String since = e.getProperty(Employee.PROPERTY_EXTERNAL_DUTYROSTER);
    try {
      // A DateTimeParseException gives null here instead of propagating.
      return DateFormatter.parseDateOnly(since, null);
    } catch (DateTimeParseException e1) {
      e1.printStackTrace();
      return null;
    }
  }
  
  /**
   * Set the date of use for external duty roster.
   * @param properties The properties to be updated
   * @param time The date
   */
  public static void setExternalDutyRosterDate(Map<String, String> properties, LocalDate time) {
    String since = DateFormatter.formatDateOnly(time);
    // Any earlier date in the given map is overwritten. The employee object itself is not changed
    // here.
    properties.put(Employee.PROPERTY_EXTERNAL_DUTYROSTER, since);
  }

}
