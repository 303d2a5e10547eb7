/*
 * Exposes the employee responsible for a service agreement as a read-only attribute. The raw value
 * is the employee id stored under the "responsibleEmployee" property. The displayed value resolves
 * that id through the injected employee provider and renders it with
 * EmployeeFactory.getNameWithLogin. getPropertyId reports the same property key that both getters
 * read.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ServiceAgreementResponsible extends AbstractResourceAttribute<ServiceAgreement>
        implements PropertyAttributeInterface {

    public static final String DEFAULT_ID = "serviceAgreementResponsible";
    public static final String SERVICEAGREEMENT_RESPONSIBLE_PROPERTY = "responsibleEmployee";

    private ResourceProvider<Employee> employeeService;

    public ServiceAgreementResponsible(ResourceProvider<Employee> employeeService) {
        super(DEFAULT_ID);
        this.employeeService = employeeService;
    }

    @Override
    public Object getAttribute(ServiceAgreement s) {

        // When the agreement has no responsible-employee property, the cell shows an empty string
        // and the employee provider is never queried.
        if (s.getProperty(SERVICEAGREEMENT_RESPONSIBLE_PROPERTY) != null) {
            Employee emp = employeeService.getResource(s.getProperty(SERVICEAGREEMENT_RESPONSIBLE_PROPERTY));
            String empName = EmployeeFactory.getNameWithLogin(emp);
            return empName;
        } else {
            return "";
        }
    }

    @Override
    public Object getAttributeRaw(ServiceAgreement sa) {
        return sa.getProperty(SERVICEAGREEMENT_RESPONSIBLE_PROPERTY);
    }

    @Override
    public String getPropertyId() {
        return SERVICEAGREEMENT_RESPONSIBLE_PROPERTY;
    }

    @Override
    public boolean isEditable() {
        // Always false, so the attribute names its backing property but reports itself as not
        // editable.
        return false;
    }
}
