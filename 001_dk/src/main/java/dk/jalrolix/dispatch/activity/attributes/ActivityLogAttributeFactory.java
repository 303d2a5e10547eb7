package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.attributes.ResourceActivityType;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAttributeFactory;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.fulfillment.attributes.ServiceAgreementFulfillment;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.attributes.RotaVisitAttributeFactory;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;

import java.util.Arrays;

/**
 * Registers the activity log attributes. It also adds activity-derived attributes to the service
 * agreement, day route, contract and resource group factories taken from the controller.
 */
public class ActivityLogAttributeFactory extends ResourceAttributeFactory<ActivityLog> {

    private static final ResourceAttributeGroup dutyRoster = new ResourceAttributeGroup(
        ResourceAttributeGroup.Type.Module,
        "dk.jalrolix.dispatch.dutyroster");
    private static final ResourceAttributeGroup dayRoute = new ResourceAttributeGroup(
        ResourceAttributeGroup.Type.Module,
        "dk.jalrolix.dispatch.dayrouteactivity");

    public ActivityLogAttributeFactory(
            ResourceAttributeFactoryController controller, ResourceProvider<Employee> employeeService,
            ResourceProvider<ResourceGroup> groupService,
            PropertyService propertyService, ResourceProvider<ActivityType> activityTypeService,
            ActivityLogService activityLogService, ResourceProvider<Contract> contractService,
            ResourceProvider<Route> routeService, ResourceProvider<ServiceAgreement> serviceAgreementProvider,
            ResourceProvider<ServicePackage> servicePackageProvider, AttributeTranslater translater) {
        super(controller, groupService, propertyService, "Activity", translater);
        addDefaultAttribute(new ActivityLogSourceId(), ResourceAttributeType.VIEW_ONLY);

        // The service agreement factory is used without a null check, so it must already be
        // registered with the controller.
        ResourceAttributeFactory<ServiceAgreement> saf = controller.getFactory(ServiceAgreement.class);
        // activityTypeService may be null. The activity type attributes for service agreements and
        // contracts, and the non-default day route columns, are then skipped.
        if (activityTypeService != null) {
            saf.addDefaultAttribute(new ResourceActivityType(activityTypeService),
                    ServiceAgreementAttributeFactory.agreementTheme);
        }

        saf.addDefaultAttribute(new ServiceAgreementFulfillment(
                        activityLogService, groupService,
                        serviceAgreementProvider, servicePackageProvider, propertyService,
                        new DayTimeIntervalUtil(propertyService)),
                RotaVisitAttributeFactory.rotaTheme, ResourceAttributeType.VIEW_ONLY);


        ResourceAttributeFactory<DayRouteHeader> resourceAttributeFactory = controller.getFactory(DayRouteHeader.class);
        {
            // The third argument is the activity type id each column reports.
            // isActivityTypeDefault compares against these same ids, so an activity type with one
            // of them gets no second column.
            final DayRouteActivityTime[] defaultActivities = {
                    new DayRouteActivityTime(activityLogService, "timeother", "2"),
                    new DayRouteActivityTime(activityLogService, "timetransport", "1"),
                    new DayRouteActivityTime(activityLogService, "timeparking", "6"),
                    new DayRouteActivityTime(activityLogService, "timework", "3"),
                    new DayRouteActivityTime(activityLogService, "timeinternal", "7")
            };
            // Default activities
            addDefaultDayRouteActivities(defaultActivities, resourceAttributeFactory);
            // Non default activities
            if (activityTypeService != null) {
                // Every other activity type from the service gets its own view-only time column.
                // The column is named by the type's name.
                addNonDefaultDayRouteActivites(defaultActivities, activityTypeService,
                        resourceAttributeFactory, activityLogService);
            }
        }


        // All day route summary attributes are view-only and grouped under the dayrouteactivity
        // module.
        DayRouteTransportDistance distance = new DayRouteTransportDistance(activityLogService);
        resourceAttributeFactory.addDefaultAttribute(distance, dayRoute, ResourceAttributeType.VIEW_ONLY);

        DayRouteTransportTime time = new DayRouteTransportTime(activityLogService);
        resourceAttributeFactory.addDefaultAttribute(time, dayRoute, ResourceAttributeType.VIEW_ONLY);

        DayRouteVisitCount visits = new DayRouteVisitCount(activityLogService);
        resourceAttributeFactory.addDefaultAttribute(visits, dayRoute, ResourceAttributeType.VIEW_ONLY);

        DayRouteVisitDuration visitduration = new DayRouteVisitDuration(activityLogService);
        resourceAttributeFactory.addDefaultAttribute(visitduration, dayRoute, ResourceAttributeType.VIEW_ONLY);

        resourceAttributeFactory.addDefaultAttribute(new DayRouteTimeWhen(activityLogService),
                dayRoute, ResourceAttributeType.VIEW_ONLY);


        // Contracts show the activity type under the duty roster module group.
        ResourceAttributeFactory<Contract> sc = controller.getFactory(Contract.class);
        if (activityTypeService != null) {
            sc.addDefaultAttribute(new ResourceActivityType(activityTypeService), dutyRoster);
        }

        // Resource groups get a view-only duty roster refresh attribute backed by the activity log
        // service.
        ResourceAttributeFactory<ResourceGroup> factory = controller.getFactory(ResourceGroup.class);
        factory.addDefaultAttribute(
                new ResourceGroupDutyRosterRefresh(activityLogService),
                ResourceAttributeType.VIEW_ONLY);

    }

    /**
     * Adds each fixed activity time column to the day route factory as view-only, in array order.
     */
    private void addDefaultDayRouteActivities(
            final DayRouteActivityTime[] defaultDayRouteActivityTimes,
            final ResourceAttributeFactory<DayRouteHeader> resourceAttributeFactory) {


        for (DayRouteActivityTime dayRouteActivityTime : defaultDayRouteActivityTimes) {
            resourceAttributeFactory.addDefaultAttribute(dayRouteActivityTime, dayRoute,
                    ResourceAttributeType.VIEW_ONLY);
        }
    }

    /**
     * Walks all activity types from the service, skipping those already covered by a default
     * column. The new column's id is the type name and is flagged to be used as text.
     */
    private void addNonDefaultDayRouteActivites(final DayRouteActivityTime[] defaultDayRouteActivityTimes,
                                                final ResourceProvider<ActivityType> activityTypeService,
                                                final ResourceAttributeFactory<DayRouteHeader> resourceAttributeFactory,
                                                final ActivityLogService activityLogService) {
        for (ActivityType activityTypeFromService : activityTypeService.getResources()) {
            if (!isActivityTypeDefault(defaultDayRouteActivityTimes, activityTypeFromService)) {
                final DayRouteActivityTime dayRouteActivityTime = new DayRouteActivityTime(activityLogService,
                        activityTypeFromService.getName(),
                        activityTypeFromService.getId(),
                        true);
                resourceAttributeFactory.addDefaultAttribute(dayRouteActivityTime, dayRoute,
                        ResourceAttributeType.VIEW_ONLY);
            }
        }
    }

    /**
     * True when the activity's id equals a default column's activity type. equals is called on the
     * activity id, so that id must not be null.
     */
    private boolean isActivityTypeDefault(final DayRouteActivityTime[] defaultDayRouteActivityTimes,
                                          final ActivityType activity) {
        return Arrays.stream(defaultDayRouteActivityTimes)
                .anyMatch(defaultActivity -> activity.getId().equals(defaultActivity.getActivityType()));
    }

    public void addDefaultAttribute(AbstractResourceAttribute<ActivityLog> attribute) {
        super.addDefaultAttribute(attribute);
    }
}
