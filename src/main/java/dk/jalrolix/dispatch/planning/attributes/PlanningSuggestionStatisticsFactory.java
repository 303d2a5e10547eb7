/*
 * Registers the view-only columns that describe planning suggestion logs, all in the decision
 * support feature group defined by the planning statistics factory. The constructor sets up the
 * base factory, then fetches the activity log factory from the controller and passes it with the
 * supplied services to the registration method. Besides the dedicated attribute classes, generic
 * property columns are added for the command id and for each named measure.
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
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;

/**
 * Factory with information on planning suggestions.
 */
public class PlanningSuggestionStatisticsFactory extends ResourceAttributeFactory<AbstractResource>
{
	/**
	 * These are property ids of suggestion measures. Each becomes a column whose attribute id
	 * equals its property id, so adding a name here adds a column with no other change.
	 */
	private static final List<String> MEASURES = List.of(
        "customerInformNeeded",
        "stashedVisits",
        "customerProfileEmployees",
        "serviceAgreementNotFulfilled",
        "routeWaitingTime",
        "customerDistribution",
        "transportExtraTime",
        "transportTime");
	
    /**
     * Constructor
     *
     * @param controller controller
     * @param planningProfileService access to planning profiles
     * @param employeeService access to employees
     * @param activityLogService access to activity logs
     * @param groupService service of all groups
     * @param routeService for routes
     * @param propertyService property service
     * @param attributeSetId attribute set id
     * @param translator translator
     */
    public PlanningSuggestionStatisticsFactory(ResourceAttributeFactoryController controller,
    		ResourceProvider<PlanningProfile> planningProfileService,
    		ResourceProvider<Employee> employeeService,
    		ActivityLogService activityLogService,
    		ResourceProvider<ResourceGroup> groupService,
    		ResourceProvider<Route> routeService,
    		PropertyService propertyService,
    		String attributeSetId, 
    		AttributeTranslater translator)
    {
        super(controller, groupService, propertyService, attributeSetId, translator);

        // The attributes are registered on the activity log factory obtained from the controller,
        // not on this factory itself.
        addAttributes(controller.getFactory(ActivityLog.class), 
        		planningProfileService, employeeService, activityLogService, routeService);
    }


    /**
     * Add Attributes to factory.
     *
     * @param factory factory
     * @param planningProfileService service for profiles
     * @param employeeService service for employees
     * @param activityLogService for service log
     * @param routeService for routes
     */
    public void addAttributes(
    		ResourceAttributeFactory<ActivityLog> factory,
    		ResourceProvider<PlanningProfile> planningProfileService,
    		ResourceProvider<Employee> employeeService,
    		ActivityLogService activityLogService,
    		ResourceProvider<Route> routeService)
    {
        // The profile, user and start time columns receive the lookup services they need, while
        // the cost, violations and state columns read only the log row.
        factory.addDefaultAttribute(new PlanningSuggestionStatProfile(planningProfileService), PlanningStatisticsFactory.PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningSuggestionStatUser(activityLogService, employeeService), PlanningStatisticsFactory.PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningSuggestionStatStartTime(activityLogService), PlanningStatisticsFactory.PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningSuggestionStatCost(), PlanningStatisticsFactory.PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningSuggestionStatViolationsAttribute(), PlanningStatisticsFactory.PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        factory.addDefaultAttribute(new PlanningSuggestionStatState(), PlanningStatisticsFactory.PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        // Approved routes are shown with their dates, because this subclass passes includeDate as
        // true, unlike the routes-from and routes-on columns of the planning statistics factory.
        factory.addDefaultAttribute(new PlanningSuggestionStatApprovedRoutes(routeService), PlanningStatisticsFactory.PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        // This is a plain property column: attribute id planSuggestionCommand shows the log's
        // commandId property as stored, the same property name that the statistics util uses for
        // command matching.
        factory.addDefaultAttribute(new AbstractPropertyAttribute("planSuggestionCommand", "commandId"), PlanningStatisticsFactory.PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        
        for (String measure : MEASURES)
        {
	        // Concatenating with an empty string yields the measure name itself, so the column id
	        // and the property id match, e.g. transportTime for both.
	        factory.addDefaultAttribute(new AbstractPropertyAttribute("" + measure, measure), PlanningStatisticsFactory.PlanningFeature, ResourceAttributeType.VIEW_ONLY);
        }
    }
}
