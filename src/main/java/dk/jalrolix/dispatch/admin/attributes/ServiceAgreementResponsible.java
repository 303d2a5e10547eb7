/*
 * Shows the responsible employee of a service agreement by resolving the stored employee id
 * through the employee provider and rendering it as name with login.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;

public class ServiceAgreementResponsible extends ResourceReferenceAttribute<ServiceAgreement, Employee> {

	final static public String DEFAULT_ID = "serviceAgreementResponsible";
	final public static String SERVICEAGREEMENT_RESPONSIBLE_PROPERTY = "responsibleEmployee";
	private ResourceProvider<Employee> employeeService;

	public ServiceAgreementResponsible(ResourceProvider<Employee> employeeService) {
		super(DEFAULT_ID, SERVICEAGREEMENT_RESPONSIBLE_PROPERTY, Employee.class, false, false, true);
		this.employeeService = employeeService;
	}

	@Override
	public Object getAttribute(ServiceAgreement s) {
		// Without the property the attribute yields an empty string; otherwise the property value
		// is used as the employee id for lookup.
		if(s.getProperty(SERVICEAGREEMENT_RESPONSIBLE_PROPERTY) != null) {
			Employee emp = employeeService.getResource(s.getProperty(SERVICEAGREEMENT_RESPONSIBLE_PROPERTY));
			final String empName = EmployeeFactory.getNameWithLogin(emp);
			return empName;
		}
		return "";
	}

	/**
	 * Reports not editable regardless of the flags passed to the base constructor.
	 */
	@Override
	public boolean isEditable() {
		return false;
	}
}
