/*
 * Registers read-only planning-suggestion statistic attributes on the attribute factory for
 * ActivityLog, which it gets from the controller, and not on this factory itself. The superclass
 * constructor runs first. Then addAttributes registers the attributes in this order: five
 * dedicated statistic attributes, two property attributes for suggestion state and command id, and
 * one property attribute for each entry of MEASURES. Every registration uses the same module
 * constant and ResourceAttributeType.VIEW_ONLY, so none of these values can be edited.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;

public class PlanningSuggestionStatisticsFactory extends ResourceAttributeFactory<AbstractResource> {

    /**
     * Each name here serves as both the attribute id and the property id read from the activity
     * log, so a new measure needs only a new entry in this list.
     */
    private static final List<String> MEASURES = List.of("customerInformNeeded", "stashedVisits",
            "customerProfileEmployees", "serviceAgreementNotFulfilled", "routeWaitingTime", "customerDistribution",
            "transportExtraTime", "transportTime");

    public PlanningSuggestionStatisticsFactory(ResourceAttributeFactoryController controller, ResourceProvider<PlanningProfile> planningProfileService,
            ResourceProvider<Employee> employeeService, ActivityLogService activityLogService, ResourceProvider<ResourceGroup> groupService, PropertyService propertyService,
            String attributeSetId, AttributeTranslater translator) {
        super(controller, groupService, propertyService, attributeSetId, translator);
        // The target factory comes from controller.getFactory(ActivityLog.class), so the
        // controller must already hold an ActivityLog factory when this constructor runs.
        addAttributes(controller.getFactory(ActivityLog.class), planningProfileService, employeeService, activityLogService);
    }

    /**
     * The caller may pass any ActivityLog factory here; attributes appear in that factory in the
     * order in which they are added below.
     */
    public void addAttributes(ResourceAttributeFactory<ActivityLog> factory, ResourceProvider<PlanningProfile> planningProfileService, ResourceProvider<Employee> employeeService,
            ActivityLogService activityLogService) {
        factory.addDefaultAttribute(new PlanningSuggestionStatProfile(planningProfileService), PlanningStatisticsFactory.PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningSuggestionStatUser(activityLogService, employeeService), PlanningStatisticsFactory.PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningSuggestionStatStartTime(activityLogService), PlanningStatisticsFactory.PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningSuggestionStatCost(), PlanningStatisticsFactory.PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningSuggestionStatViolationsAttribute(), PlanningStatisticsFactory.PlanningModule, ResourceAttributeType.VIEW_ONLY);

        // The two entries differ in attribute id and property id: "planSuggestionState" reads the
        // property "state", and "planSuggestionCommand" reads "commandId".
        factory.addDefaultAttribute(new AbstractPropertyAttribute("planSuggestionState", "state"), PlanningStatisticsFactory.PlanningModule, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new AbstractPropertyAttribute("planSuggestionCommand", "commandId"), PlanningStatisticsFactory.PlanningModule, ResourceAttributeType.VIEW_ONLY);
        for (String measure : MEASURES) {
            factory.addDefaultAttribute(new AbstractPropertyAttribute("" + measure, measure), PlanningStatisticsFactory.PlanningModule, ResourceAttributeType.VIEW_ONLY);
        }
    }
}
