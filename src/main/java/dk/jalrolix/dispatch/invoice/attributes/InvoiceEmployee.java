/*
 * Resolves the candidate's invoice.employee property through the employee provider and returns the
 * name-with-login form from EmployeeFactory.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.Optional;

public class InvoiceEmployee extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "employee";
  private ResourceProvider<Employee> employeeService;

  public InvoiceEmployee(ResourceProvider<Employee> employeeService) {
    super(ID);
    this.employeeService = employeeService;
  }

  @Override
  public Object getAttribute(InvoiceCandidate ic) {            
    // A missing property, an unknown employee or a null name each yield an empty string, because
    // each null step empties the Optional.
    return Optional.ofNullable(ic.getProperty("invoice.employee"))
      .map(employeeService::getResource)
      .map(EmployeeFactory::getNameWithLogin)
      .orElse("");
  }

}
