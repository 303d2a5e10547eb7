package dk.jalrolix.dispatch.employee;

import dk.jalrolix.dispatch.employee.impl.DefaultEmployee;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.Version;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Simple factory for creating employee.
 */
public class EmployeeFactory {
  
  /**
   * Create a new employee with random ID.
   * @param name The name.
   * @return Employee.
   */
  public static Employee createEmployee(String name, List<GeoLocation> locations, 
      Map<String, String> properties) {
    // A new random UUID string is used as the ID, so each call gives a different employee ID.
    return createEmployee(UUID.randomUUID().toString(),name, locations, properties);
  }
  
  /**
   * Creates a new employee.
   * @param id Employee ID.
   * @param fullName The full name of employee.
   * @return Employee.
   */
  public static Employee createEmployee(String id, String fullName, 
      List<GeoLocation> locations, Map<String, String> properties) {
    // Without an explicit version, the null version from Version is used.
    return createEmployee(id, fullName, locations, properties, Version.getNullVersion());
  }
  
  /**
   * All overloads end here, and they always create a DefaultEmployee.
   */
  public static Employee createEmployee(String id, String fullName, 
      List<GeoLocation> locations, Map<String, String> properties, Version v) {
    Employee e = new DefaultEmployee(id, fullName,locations, properties, v);
    return e;
  }

  /**
   * Utility method for obtaining the name of the employee. If the employee
   * object is null the string "?" is returned. Useful for exceptions.
   * @param e The employee
   * @return The employee name or "?" if the employee is null.
   */
  public static String getName(Employee e) {
    return getName(e, "?");
  }
  
  /**
   * Utility method for obtaining the name of an employee. If the employee
   * object is null the specified default string is returned.
   * @param e The employee.
   * @param defaultName The default name if the employee is null.
   * @return The employee name or the default name if the employee is null.
   */
  public static String getName(Employee e, String defaultName) {
    return e != null ? e.getFullName() : defaultName;
  }
  
  /**
   * Utility method for obtaining the name of an employee with login. If the employee
   * object is null the string "?" is returned. Useful for exceptions.
   * @param e The employee
   * @return The employee name with login or "?" if the employee is null.
   */
  public static String getNameWithLogin(Employee e) {
    return getNameWithLogin(e, "?");
  }
  
  /**
   * Utility method for obtaining the name of an employee with login. If the employee
   * object is null the specified default string is returned.
   * @param e The employee.
   * @param defaultName The default name if the employee is null.
   * @return The employee name with login or the default name if the employee is null.
   */
  public static String getNameWithLogin(Employee e, String defaultName) {
    if(e != null) {
      String s = e.getFullName();
      // The login is read from the curaId property, in the form type/login.
      String login = e.getProperty("curaId");
      if(login != null) {
        int i = login.lastIndexOf("/");
        // The check i > 0 requires a non-empty type before the last slash. A value with no slash,
        // or with only a leading slash, adds nothing.
        if(i > 0) {
          String type = login.substring(0,i);
          login = login.substring(i+1, login.length());
          // For example, "user/ab12" gives "Full Name (ab12)". "Device/x1" gives only the full
          // name, since the type is compared ignoring case. "user/" also gives only the full name,
          // because the login is blank.
          if(!login.isBlank() && !type.equalsIgnoreCase("device")) {
            s += " (" + login + ")";
          }
        }
      }
      return s;
    } else {
      return defaultName;
    }
  }
  
}
