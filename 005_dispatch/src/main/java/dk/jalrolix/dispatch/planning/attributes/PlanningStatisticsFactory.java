/*
 * Registers eleven planning statistic columns on the activity log attribute factory rather than on
 * this factory itself. The constructor first initialises the base factory, then asks the
 * controller for the ActivityLog factory and hands it the operation, route and employee providers.
 * Each column is added as a view-only default attribute in one module group, and the providers go
 * only to the columns that resolve ids to names.
 */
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

public class PlanningStatisticsFactory extends ResourceAttributeFactory<AbstractResource> {
    /**
     * Group of type Module under the key decisionSupport that holds every column registered here;
     * it is public so other code can refer to the same group.
     */
    public static final ResourceAttributeGroup PlanningModule = new ResourceAttributeGroup(
            ResourceAttributeGroup.Type.Module, "decisionSupport");

    public PlanningStatisticsFactory(ResourceAttributeFactoryController controller,
                                     ResourceProvider<PlanningOperation> planningOperationService,
                                     ResourceProvider<Route> routeService,
                                     ResourceProvider<Employee> employeeService,
                                     ResourceProvider<ResourceGroup> groupService,
                                     PropertyService propertyService,
                                     String resourceType,
                                     AttributeTranslater translater) {
        super(controller, groupService, propertyService, resourceType, translater);
        // The columns are attached to the factory the controller returns for ActivityLog, not to
        // this instance, because each one reads properties of activity log rows.
        addAttributes(controller.getFactory(ActivityLog.class),
                planningOperationService, routeService, employeeService);
    }

    /**
     * Can be called on its own with any ActivityLog factory. Operation, employee and route columns
     * receive providers to turn ids into names, while the method, single route, time, duration,
     * visit count and completion reason columns read row properties directly.
     */
    public void addAttributes(
            ResourceAttributeFactory<ActivityLog> factory,
            ResourceProvider<PlanningOperation> planningOperationService,
            ResourceProvider<Route> routeService,
            ResourceProvider<Employee> employeeService) {

        factory.addDefaultAttribute(new PlanningStatOperation(planningOperationService), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatMethod(), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatEmployee(employeeService), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        // The two route columns share one class and differ only in id and source property:
        // planStatRoutesFrom reads routesFrom, and planStatRoutesOn reads routesTo.
        factory.addDefaultAttribute(new PlanningStatDayRoutes("planStatRoutesFrom", "routesFrom", routeService), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatDayRoutes("planStatRoutesOn", "routesTo", routeService), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatSingleRoute(), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatStartTime(), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatEndTime(), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatDuration(), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatVisitCount(), PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningStatCompletionReason(), PlanningModule, ResourceAttributeType.VIEW_ONLY);
    }


}
