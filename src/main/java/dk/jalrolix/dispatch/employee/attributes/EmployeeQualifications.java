/*
 * Binds the shared qualifications attribute to the Employee type. All lookup and formatting
 * behaviour comes from AbstractResourceQualifications.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.attributes.AbstractResourceQualifications;
import dk.jalrolix.dispatch.resource.ResourceProvider;

/**
 * Employee qualifications
 */
public class EmployeeQualifications extends AbstractResourceQualifications<Employee> {
  
  /**
   * Creates a new qualifications attribute.
   * @param resourceByDateProvider The qualification service
   */
  public EmployeeQualifications(ResourceProvider<Qualification> resourceByDateProvider) {
    // The provider is passed on unchanged, and this class keeps no state of its own.
    super(resourceByDateProvider);
  }

}
