package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Factory with information on planning executions.
 */
public class PlanningStatisticsFactory extends ResourceAttributeFactory<AbstractResource>
{
	/**
	 * Group of attributes belonging to the decision support feature.
	 */ 
	public static final ResourceAttributeGroup PlanningFeature = 
			new ResourceAttributeGroup(ResourceAttributeGroup.Type.Feature, "decisionSupport");
	
    /**
     * Constructor
     *
     * @param controller controller
     * @param planningOperationService service of all planning operations
     * @param routeService service of all routes
     * @param employeeService service of all employees
     * @param groupService service of all groups
     * @param propertyService property service
     * @param attributeSetId attribute set id
     * @param translator translator
     */
	public PlanningStatisticsFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<PlanningOperation> planningOperationService,
			ResourceProvider<Route> routeService,
			ResourceProvider<Employee> employeeService,
			ResourceProvider<ResourceGroup> groupService, 
			PropertyService propertyService,
			String attributeSetId, 
			AttributeTranslater translator)
	{
		super(controller, groupService, propertyService, attributeSetId, translator);

		// The attributes are registered on the controller's ActivityLog factory, not on this
		// factory.
		addAttributes(controller.getFactory(ActivityLog.class), 
				planningOperationService, routeService, employeeService);
	}
	
	
    /**
     * Add Attributes to factory.
     * 
     * @param factory factory for activity logs
     * @param planningOperationService service of all planning operations
     * @param routeService to lookup routes by id
     * @param employeeService to lookup employees by id
     */
    public void addAttributes(
    		ResourceAttributeFactory<ActivityLog> factory,
    		ResourceProvider<PlanningOperation> planningOperationService,
    		ResourceProvider<Route> routeService,
    		ResourceProvider<Employee> employeeService)
    {
        // Every planning statistic is view-only and belongs to the decisionSupport feature group.
        factory.addDefaultAttribute(new PlanningStatOperation(planningOperationService), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatMethod(), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatEmployee(employeeService), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        // Reads the "routesFrom" property. Dates are not shown, so each route appears once.
        factory.addDefaultAttribute(new PlanningStatDayRoutes("planStatRoutesFrom","routesFrom", routeService), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        // Reads the "routesTo" property under the id "planStatRoutesOn". Dates are not shown here
        // either.
        factory.addDefaultAttribute(new PlanningStatDayRoutes("planStatRoutesOn","routesTo", routeService), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatSingleRoute(), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatStartTime(), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatEndTime(), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatDuration(), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatVisitCount(), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatCompletionReason(), PlanningFeature, ResourceAttributeType.VIEW_ONLY);
    }
}
