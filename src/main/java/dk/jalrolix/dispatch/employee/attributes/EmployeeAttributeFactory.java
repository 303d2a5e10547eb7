/*
 * Builds the attribute set for employees by passing "Employee" to the base factory and registering
 * attributes in a fixed order. Each addDefaultAttribute call can carry a theme, a
 * ResourceAttributeType (VIEW_ONLY, EDITOR_ONLY or BOTH), or a module group. The qualification,
 * role and contract attributes are added only when their provider is non-null, so the factory can
 * be built with any subset of those three services. Both overrides return true.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceColorAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;

public class EmployeeAttributeFactory extends ResourceAttributeFactory<Employee> {

	public EmployeeAttributeFactory(ResourceAttributeFactoryController instance,
			ResourceProvider<ResourceGroup> resourceGroupService, PropertyService propertyService,
			ResourceProvider<Qualification> qualificationService, ResourceProvider<Role> roleService,
			ResourceProvider<Contract> contractService, AttributeTranslater attributeTranslater) {
		super(instance, resourceGroupService, propertyService, "Employee", attributeTranslater);
		addNameAttribute(new EmployeeName(),genericTheme,".+");
		addDefaultAttribute(new EmployeeAddress(),addressTheme);
		// The geo address shares addressTheme with the plain address but is registered VIEW_ONLY,
		// while the plain address uses the default type.
		addDefaultAttribute(new EmployeeGeoAddress(),addressTheme,ResourceAttributeType.VIEW_ONLY);
		// inactivePeriods and workSchedule are plain property attributes keyed by those names, and
		// both are registered as EDITOR_ONLY.
		addDefaultAttribute(new PropertyAttribute("inactivePeriods",false),ResourceAttributeType.EDITOR_ONLY);
		addDefaultAttribute(new PropertyAttribute("workSchedule",false),ResourceAttributeType.EDITOR_ONLY);
		addDefaultAttribute(new ResourceColorAttribute(),genericTheme);
		addDefaultAttribute(new EmployeeUseExternalDutyRoster(),ResourceAttributeType.BOTH);
		addDefaultAttribute(new EmployeePositionReportingState(),ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new EmployeeGender());
		

		// worktimeId and the contract attribute both belong to the module group
		// "dk.jalrolix.dispatch.timereg", not to a theme.
		addDefaultAttribute(new PropertyAttribute("worktimeId",false),
				new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.timereg"));

		addDefaultAttribute(new EmployeeLoginID());
		addDefaultAttribute(new EmployeeEnabledFeatures(),ResourceAttributeType.VIEW_ONLY);
		// A null provider leaves the attribute out entirely rather than registering one that holds
		// no provider; the role and contract checks below follow the same rule.
		if (qualificationService!=null) {
			addDefaultAttribute(new EmployeeQualifications(qualificationService));
		}
		if (roleService!=null) {
			addDefaultAttribute(new EmployeeRole(roleService));
		}
		if (contractService!=null) {
			addDefaultAttribute(new EmployeeContract(contractService),
					new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.timereg"));
		}
	}

	@Override
	protected boolean editResourceGroups() {
		return true;
	}
	
	@Override
	protected boolean hasExternalRessource() {
		return true;
	}

}
