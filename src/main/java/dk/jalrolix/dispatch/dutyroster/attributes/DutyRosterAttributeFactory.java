/*
 * Registers the attributes offered on duty days with the "DutyRoster" attribute factory, placing
 * most in a time-registration or a duty-roster module group. All are registered as view-only
 * except agreed and reported worktime, which are added with no attribute type. Attributes needing
 * an employee, route or contract provider are added only when those providers are non-null. When
 * an activity-type provider is given, the constructor also adds an activity-type attribute to the
 * factory the controller returns for Contract.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.attributes.ActivityLogAssignedRoute;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.attributes.ResourceActivityType;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

public class DutyRosterAttributeFactory extends ResourceAttributeFactory<DutyDay>
{
  /**
   * Static group object, so every factory instance files its time-registration attributes under
   * the same group.
   */
  private static final ResourceAttributeGroup timeReg =
      new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.timereg");

  private static final ResourceAttributeGroup dutyRoster =
      new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.dutyroster");

  public DutyRosterAttributeFactory(ResourceAttributeFactoryController controller,
      ResourceProvider<Employee> employeeService, 
      ResourceProvider<ResourceGroup> groupService,
      PropertyService propertyService, 
      ResourceProvider<ActivityType> activityTypeService, 
      ActivityLogService activityLogService,
      ResourceProvider<Contract> contractService,
      ResourceProvider<Route> routeService,
      AttributeTranslater translater)
  {
    super(controller, groupService, propertyService, "DutyRoster", translater);
    // The three date-based attributes take no provider and no group, so they are registered in
    // every case.
    addDefaultAttribute(new DutyDayDate(), ResourceAttributeType.VIEW_ONLY);
    addDefaultAttribute(new DutyDayDayOfWeek(), ResourceAttributeType.VIEW_ONLY);
    addDefaultAttribute(new DutyDayWeek(), ResourceAttributeType.VIEW_ONLY);
    addDefaultAttribute(new PropertyAttribute("apDelta", false), timeReg, ResourceAttributeType.VIEW_ONLY);          
    if (employeeService != null)
    {
      addDefaultAttribute(new DutyDayEmployeeWorktimeId(employeeService), timeReg, ResourceAttributeType.VIEW_ONLY);
    }
    addDefaultAttribute(new DutyDayStatus(), timeReg, ResourceAttributeType.VIEW_ONLY);
     
    addDefaultAttribute(new DutyDayRouteWorktime(), dutyRoster, ResourceAttributeType.VIEW_ONLY);
    // Agreed and reported worktime sit outside the null checks, so they receive employeeService
    // even when it is null, and they carry no ResourceAttributeType.
    addDefaultAttribute(new DutyDayAgreedWorktime(employeeService, activityTypeService, propertyService, groupService), dutyRoster);
    addDefaultAttribute(new DutyDayReportedWorktime(employeeService), dutyRoster);
    addDefaultAttribute(new DutyDayScheduledWorktime(), dutyRoster, ResourceAttributeType.VIEW_ONLY);
    addDefaultAttribute(new DutyDayExternalWorktime(activityTypeService, propertyService, groupService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
    addDefaultAttribute(new DutyDayOnDuty(activityTypeService, employeeService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
    
    if (employeeService != null)
    {
      addDefaultAttribute(new DutyDayEmployee(employeeService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
    }
    
    if (routeService != null)
    {
      addDefaultAttribute(new ActivityLogAssignedRoute(routeService, activityLogService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
    }
    
    // DutyDayTime and DutyDayTimeByWorkHour each build an ActivityProfileUtil from both providers,
    // so this whole block is registered only when both exist.
    if (contractService != null && employeeService != null)
    {
      addDefaultAttribute(new DutyDayFinalWorktime(contractService, employeeService, null), timeReg, ResourceAttributeType.VIEW_ONLY);
      addDefaultAttribute(new DutyDayFinalWorktimeHours(contractService, employeeService, null), timeReg, ResourceAttributeType.VIEW_ONLY);
      // Each id is paired with the activity-type key its value is read under; the same key may
      // back several ids, as "3" backs both hourswork and the time interval attributes.
      addDefaultAttribute(new DutyDayTime("hoursother", employeeService, contractService, "2"), timeReg, ResourceAttributeType.VIEW_ONLY);
      addDefaultAttribute(new DutyDayTime("hoursinternal", employeeService, contractService, "7"), timeReg, ResourceAttributeType.VIEW_ONLY);
      addDefaultAttribute(new DutyDayTime("hourstransport", employeeService, contractService, "1"), timeReg, ResourceAttributeType.VIEW_ONLY);
      addDefaultAttribute(new DutyDayTime("hoursparking", employeeService, contractService, "6"), timeReg, ResourceAttributeType.VIEW_ONLY);
      addDefaultAttribute(new DutyDayTime("hourswork", employeeService, contractService, "3"), timeReg, ResourceAttributeType.VIEW_ONLY);
      // Each insert call adds three interval attributes, so these five calls add fifteen; for
      // example "time" with key "3" yields timedayinterval, timeeveninginterval and
      // timenightinterval.
      insert("time", "3", employeeService, contractService);
      insert("timetransport", "1", employeeService, contractService);
      insert("timeextrahours", "5", employeeService, contractService);
      insert("timeovertime", "4", employeeService, contractService);
      insert("timeinternal", "7", employeeService, contractService);
    }

    // Add the activity type attribute to the contract factory.
    ResourceAttributeFactory<Contract> contractFactory = 
        controller.getFactory(Contract.class);
    
    // The contract factory is fetched regardless, but it only gains the ResourceActivityType
    // attribute, in the duty-roster group, when an activity-type provider is present.
    if (activityTypeService != null)
    {
      contractFactory.addDefaultAttribute(new ResourceActivityType(activityTypeService), dutyRoster);      
    }
  }
  
  
  
  /**
   * Registers one view-only DutyDayTimeByWorkHour per interval for the given activity-type key,
   * building each id by appending an interval suffix to the given prefix.
   */
  private void insert(String id, 
      String type, 
      ResourceProvider<Employee> employeeService, 
      ResourceProvider<Contract> contractService)
  {
    // Interval keys "1", "2" and "3" go before the activity-type key because that is the
    // constructor's parameter order.
    addDefaultAttribute(new DutyDayTimeByWorkHour(id + "dayinterval", employeeService, contractService, "1", type), timeReg, ResourceAttributeType.VIEW_ONLY);
    addDefaultAttribute(new DutyDayTimeByWorkHour(id + "eveninginterval", employeeService, contractService, "2", type), timeReg, ResourceAttributeType.VIEW_ONLY);
    addDefaultAttribute(new DutyDayTimeByWorkHour(id + "nightinterval", employeeService, contractService, "3", type), timeReg, ResourceAttributeType.VIEW_ONLY);    
  }
}
