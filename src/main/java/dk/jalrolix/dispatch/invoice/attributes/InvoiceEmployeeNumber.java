/*
 * Resolves the candidate's invoice.employee property through the employee provider and returns
 * that employee's salaryNr property.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.Optional;

public class InvoiceEmployeeNumber extends AbstractResourceAttribute<InvoiceCandidate> {

  private static final String ID = "employeenumber";
  private ResourceProvider<Employee> employeeService;

  public InvoiceEmployeeNumber(ResourceProvider<Employee> employeeService) {
    super(ID);
    this.employeeService = employeeService;
  }

  @Override
  public Object getAttribute(InvoiceCandidate ic) {
    // An empty string is returned when the property is missing, the provider finds no employee, or
    // the employee has no salaryNr.
    return Optional.ofNullable(ic.getProperty("invoice.employee"))
        .map(employeeService::getResource)
        .map(e -> e.getProperty("salaryNr"))
        .orElse("");
  }

}
