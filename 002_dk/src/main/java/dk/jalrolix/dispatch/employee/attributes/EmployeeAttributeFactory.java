/*
 * Builds the attribute set used to show and edit employees. The constructor hands its shared
 * services, the "Employee" type label and the translater to the superclass. It then registers the
 * fixed employee attributes, several of them with a theme or an editor-only or view-only
 * restriction. Qualification, role and contract attributes are added only when their provider is
 * non-null. Both overrides return true unconditionally.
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

  public EmployeeAttributeFactory(ResourceAttributeFactoryController controller, 
      ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, 
      ResourceProvider<Qualification> qualService, ResourceProvider<Role> roleService,
      ResourceProvider<Contract> contractService, AttributeTranslater translater) {
    super(controller, groupService, propertyService, "Employee", translater);
    // genericTheme and addressTheme are not declared here, so they come from the superclass; the
    // name and color attributes share one theme, and the two address attributes share the other.
    addDefaultAttribute(new EmployeeName(), genericTheme);
    addDefaultAttribute(new EmployeeAddress(), addressTheme);
    // The geo address is view-only, while the written address above carries no such restriction.
    addDefaultAttribute(new EmployeeGeoAddress(), addressTheme, ResourceAttributeType.VIEW_ONLY);
    // This property key is a literal string, whereas working hours below uses the constant
    // declared on Employee.
    addDefaultAttribute(new PropertyAttribute("inactivePeriods",false), 
        ResourceAttributeType.EDITOR_ONLY);
    addDefaultAttribute(new PropertyAttribute(Employee.PROPERTY_WORKINGHOURS, false), 
        ResourceAttributeType.EDITOR_ONLY);
    addDefaultAttribute(new ResourceColorAttribute(), genericTheme);
    addDefaultAttribute(new EmployeeUseExternalDutyRoster(), ResourceAttributeType.VIEW_ONLY); 
    addDefaultAttribute(new EmployeePositionReportingState(), ResourceAttributeType.VIEW_ONLY); 
    addDefaultAttribute(new EmployeeLoginID());
    // These three attributes hold a reference to their provider, and EmployeeRole calls it on
    // every read, so a null provider skips the attribute instead of registering one that cannot
    // resolve names.
    if(qualService != null) {
      addDefaultAttribute(new EmployeeQualifications(qualService)); 
    }
    if(roleService != null) {
      addDefaultAttribute(new EmployeeRole(roleService)); 
    }
    if(contractService != null) {
      // Only the contract attribute is placed in a module group, identified by the timereg package
      // name.
      addDefaultAttribute(new EmployeeContract(contractService), 
          new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.timereg"));
    }
  }

  @Override
  protected boolean hasExternalRessource() {
    return true;
  }

  @Override
  protected boolean editResourceGroups() {
    return true;
  }

}
