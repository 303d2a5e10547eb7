/*
 * Builds the attribute set for activity logs and also adds activity-derived attributes to the
 * factories for service agreements, day-route headers, contracts and resource groups. Its own
 * attributes go to the base factory built on the local controller. The other attributes go to
 * factories fetched from the service controller, so that controller must be able to supply all
 * four factories when this constructor runs. Null checks on the employee, route, contract and
 * activity-type services decide whether some attributes are added at all. Day-route time columns
 * are added in two passes: first a fixed default set, then one column for each remaining activity
 * type.
 */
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
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.attributes.RotaVisitAttributeFactory;
import dk.jalrolix.dispatch.route.Route;

import java.util.Arrays;

public class ActivityLogAttributeFactory extends ResourceAttributeFactory<ActivityLog> {

    /**
     * Module groups that tag attributes: timeReg holds status, hour breakdowns and final worktime;
     * dutyRoster holds the worktime and roster columns; dayRoute holds every attribute added to
     * day-route headers.
     */
    private static final ResourceAttributeGroup timeReg = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.timereg");
    private static final ResourceAttributeGroup dutyRoster = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.dutyroster");
    private static final ResourceAttributeGroup dayRoute = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.dayrouteactivity");


    /**
     * The base class receives only the local controller. serviceController is used only to fetch
     * the factories of other resource types further down. employeeService, routeService,
     * contractService and activityTypeService are null-checked before some, but not all, of the
     * attributes that use them are added.
     */
    public ActivityLogAttributeFactory(ResourceAttributeFactoryController serviceController, ResourceAttributeFactoryController localController, ResourceProvider<Employee> employeeService
            , ResourceProvider<ResourceGroup> groupService, PropertyService propertyService
            , ResourceProvider<ActivityType> activityTypeService
            , ActivityLogService activityLogService
            , ResourceProvider<Contract> contractService
            , ResourceProvider<Route> routeService
            , AttributeTranslater translater) {
        super(localController, groupService, propertyService, "Activity", translater);
        addDefaultAttribute(new ActivityLogStatus(), timeReg, ResourceAttributeType.VIEW_ONLY);
        // The date, weekday and week columns are registered without any module group.
        addDefaultAttribute(new ActivityLogDate(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogDayOfWeek(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogWeek(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogRouteWorktime(), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        // Agreed and reported worktime are the two dutyRoster attributes on activity logs that are
        // added without the VIEW_ONLY type.
        addDefaultAttribute(new ActivityLogAgreedWorktime(employeeService, activityTypeService, propertyService, groupService), dutyRoster);
        addDefaultAttribute(new ActivityLogReportedWorktime(employeeService), dutyRoster);
        addDefaultAttribute(new ActivityLogScheduledWorktime(), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogExternalWorktime(activityTypeService, propertyService, groupService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new PropertyAttribute("apDelta", false), timeReg, ResourceAttributeType.VIEW_ONLY);
        // Each ActivityLogTime pairs a column id with a code. The same five codes reappear in the
        // day-route defaults below, where isActivityTypeDefault compares them with activity type
        // ids.
        addDefaultAttribute(new ActivityLogTime("hoursother", employeeService, contractService, "2"), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTime("hoursinternal", employeeService, contractService, "7"), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTime("hourstransport", employeeService, contractService, "1"), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTime("hoursparking", employeeService, contractService, "6"), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTime("hourswork", employeeService, contractService, "3"), timeReg, ResourceAttributeType.VIEW_ONLY);

        // Each insert call adds three time-of-day columns for one code. For example,
        // insert("time", "3", ...) adds timedayinterval, timeeveninginterval and
        // timenightinterval, passing "1", "2" and "3" together with type "3".
        insert("time", "3", employeeService, contractService);
        insert("timetransport", "1", employeeService, contractService);
        insert("timeextrahours", "5", employeeService, contractService);
        insert("timeovertime", "4", employeeService, contractService);
        insert("timeinternal", "7", employeeService, contractService);


        // ActivityLogOnDuty is added even when employeeService is null, unlike the employee column
        // right after it.
        addDefaultAttribute(new ActivityLogOnDuty(activityTypeService, employeeService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        if (employeeService != null) {
            addDefaultAttribute(new ActivityLogEmployee(employeeService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        }
        if (routeService != null) addDefaultAttribute(new ActivityLogAssignedRoute(routeService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        // Both final worktime attributes need the contract and employee services together; if
        // either is null, neither attribute is added.
        if (contractService != null && employeeService != null) {
            addDefaultAttribute(new ActivityLogFinalWorktime(contractService, employeeService, activityLogService), timeReg, ResourceAttributeType.VIEW_ONLY);
            addDefaultAttribute(new ActivityLogFinalWorktimeHours(contractService, employeeService, activityLogService), timeReg, ResourceAttributeType.VIEW_ONLY);
        }

        /* add attributes to other types */
        ResourceAttributeFactory<ServiceAgreement> saf = serviceController.getFactory(ServiceAgreement.class);
        if (activityTypeService != null) saf.addDefaultAttribute(new ResourceActivityType(activityTypeService), ServiceAgreementAttributeFactory.agreementTheme);
        // ServiceAgreementFulfillment is added whether or not activityTypeService is null, grouped
        // under the rota theme as view-only.
        saf.addDefaultAttribute(new ServiceAgreementFulfillment(activityLogService
                , new DayTimeIntervalUtil(propertyService))
                , RotaVisitAttributeFactory.rotaTheme, ResourceAttributeType.VIEW_ONLY);

        ResourceAttributeFactory<DayRouteHeader> resourceAttributeFactory = serviceController.getFactory(DayRouteHeader.class);
        // Five fixed day-route columns. isActivityTypeDefault matches their third argument against
        // activity type ids, so the non-default pass never adds a second column for these ids.
        DayRouteActivityTime[] defaultActivities = new DayRouteActivityTime[] {
                new DayRouteActivityTime((activityLogService), "timeother", "2"),
                new DayRouteActivityTime((activityLogService), "timetransport", "1"),
                new DayRouteActivityTime((activityLogService), "timeparking", "6"),
                new DayRouteActivityTime((activityLogService), "timework", "3"),
                new DayRouteActivityTime((activityLogService), "timeinternal", "7"),
        };

        // Both passes use the same array, so a type whose id is "2", "1", "6", "3" or "7" is
        // covered only by its fixed column.
        addDefaultDayRouteActivities(defaultActivities, resourceAttributeFactory);
        // Without an activity type service, only the five fixed day-route columns exist.
        if (activityTypeService !=  null) {
            addNonDefaultDayRouteActivites(defaultActivities, activityTypeService, resourceAttributeFactory, activityLogService);
        }

        // Transport, visit and timing summaries for day-route headers, each built on
        // activityLogService.
        resourceAttributeFactory.addDefaultAttribute(new DayRouteTransportDistance(activityLogService), dayRoute, ResourceAttributeType.VIEW_ONLY);
        resourceAttributeFactory.addDefaultAttribute(new DayRouteTransportTime(activityLogService), dayRoute, ResourceAttributeType.VIEW_ONLY);
        resourceAttributeFactory.addDefaultAttribute(new DayRouteVisitCount(activityLogService), dayRoute, ResourceAttributeType.VIEW_ONLY);
        resourceAttributeFactory.addDefaultAttribute(new DayRouteVisitDuration(activityLogService), dayRoute, ResourceAttributeType.VIEW_ONLY);
        resourceAttributeFactory.addDefaultAttribute(new DayRouteTimeWhen(activityLogService), dayRoute, ResourceAttributeType.VIEW_ONLY);

        ResourceAttributeFactory<Contract> sc = serviceController.getFactory(Contract.class);
        // On contracts, ResourceActivityType is grouped under dutyRoster. On service agreements it
        // goes under agreementTheme instead.
        if (activityTypeService != null) sc.addDefaultAttribute(new ResourceActivityType(activityTypeService), dutyRoster);

        ResourceAttributeFactory<ResourceGroup> factory = serviceController.getFactory(ResourceGroup.class);
        // Added to resource groups with no module group, as view-only.
        factory.addDefaultAttribute(new ResourceGroupDutyRosterRefresh(activityLogService), ResourceAttributeType.VIEW_ONLY);
    }

    /**
     * Registers each fixed day-route column in array order under dayRoute as view-only.
     */
    private void addDefaultDayRouteActivities(DayRouteActivityTime[] defaultDayRouteActivityTimes, ResourceAttributeFactory<DayRouteHeader> resourceAttributeFactory) {
        for (DayRouteActivityTime dayRouteActivityTime: defaultDayRouteActivityTimes) {
            resourceAttributeFactory.addDefaultAttribute(dayRouteActivityTime, dayRoute, ResourceAttributeType.VIEW_ONLY);
        }
    }

    /**
     * Adds one day-route column for each activity type returned by getResources whose id is not
     * among the defaults. The column id is the type's name, and the extra true argument is passed
     * only on this path. For example, types with ids "3" and "9" yield one new column, for "9",
     * because "3" matches timework. The loop runs only in the constructor, so types added later
     * get no column.
     */
    private void addNonDefaultDayRouteActivites(DayRouteActivityTime[] defaultDayRouteActivityTimes, ResourceProvider<ActivityType> activityTypeService, ResourceAttributeFactory<DayRouteHeader> resourceAttributeFactory, ActivityLogService activityLogService) {
        for (ActivityType activityTypeFromService : activityTypeService.getResources()) {
            if (!isActivityTypeDefault(defaultDayRouteActivityTimes, activityTypeFromService)) {
                DayRouteActivityTime  dayRouteActivityTime = new DayRouteActivityTime((activityLogService), activityTypeFromService.getName(), activityTypeFromService.getId(), true);
                resourceAttributeFactory.addDefaultAttribute(dayRouteActivityTime, dayRoute, ResourceAttributeType.VIEW_ONLY);
            }
        }
    }

    /**
     * True when any default column's activity type equals the type's id by String.equals. An empty
     * default array gives false for every type.
     */
    private boolean isActivityTypeDefault(DayRouteActivityTime[] defaultDayRouteActivityTimes, ActivityType activity) {
        return Arrays.stream(defaultDayRouteActivityTimes)
                .anyMatch(defaultActivity -> activity.getId().equals(defaultActivity.getActivityType()));
    }

    /**
     * Builds the three interval columns for one code under timeReg as view-only. For example, id
     * "timeovertime" with type "4" yields timeovertimedayinterval, timeovertimeeveninginterval and
     * timeovertimenightinterval, passing "1", "2" and "3" respectively.
     */
    private void insert(String id, String type, ResourceProvider<Employee> employeeService, ResourceProvider<Contract> contractService) {
        addDefaultAttribute(new ActivityLogTimeByWorkHour(id+"dayinterval",employeeService,contractService,"1",type),timeReg,ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTimeByWorkHour(id+"eveninginterval",employeeService,contractService,"2",type),timeReg,ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTimeByWorkHour(id+"nightinterval",employeeService,contractService,"3",type),timeReg,ResourceAttributeType.VIEW_ONLY);
    }


    /**
     * Only delegates to the base class, with no group or type; it adds no behavior of its own.
     */
    @Override
    public void addDefaultAttribute(AbstractResourceAttribute<ActivityLog> attribute) {
        super.addDefaultAttribute(attribute);
    }
}
