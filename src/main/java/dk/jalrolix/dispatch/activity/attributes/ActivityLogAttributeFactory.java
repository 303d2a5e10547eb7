/*
 * Registers the default attributes for activity logs and adds activity-related attributes to the
 * service agreement, day route header, contract and resource group factories fetched from the same
 * controller. Each attribute is given an optional module group (time registration, duty roster or
 * day route activity), and most are marked view-only. Some registrations are guarded by null
 * checks on the route, contract, employee and activity type providers. The registrations all run
 * in the constructor, so the attribute set is fixed once the factory is built.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.attributes.ResourceActivityType;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAttributeFactory;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.fulfillment.attributes.ServiceAgreementFulfillment;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeBySource;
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

public class ActivityLogAttributeFactory extends ResourceAttributeFactory<ActivityLog> {

    /**
     * Module groups passed along with attributes; each wraps a module name string, and these three
     * instances are shared by every grouped registration in this class, including those made on
     * other factories.
     */
    private static final ResourceAttributeGroup timeReg = new ResourceAttributeGroup(
        ResourceAttributeGroup.Type.Module,
        "dk.jalrolix.dispatch.timereg");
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
        // Attributes registered without a group argument, such as source id, date, day of week and
        // week, carry no module group.
        addDefaultAttribute(new ActivityLogSourceId(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogStatus(), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogDate(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogDayOfWeek(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogWeek(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogRouteWorktime(), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        // Agreed and reported worktime are registered without VIEW_ONLY, unlike the other duty
        // roster attributes here.
        addDefaultAttribute(new ActivityLogAgreedWorktime(employeeService, activityTypeService, propertyService, groupService), dutyRoster);
        addDefaultAttribute(new ActivityLogReportedWorktime(employeeService), dutyRoster);
        addDefaultAttribute(new ActivityLogScheduledWorktime(), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogExternalWorktime(activityTypeService, propertyService, groupService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        // apDelta is a PropertyAttribute keyed by that name rather than a computed attribute; the
        // false flag is passed through as is.
        addDefaultAttribute(new PropertyAttribute("apDelta", false), timeReg, ResourceAttributeType.VIEW_ONLY);
        // Each ActivityLogTime pairs an attribute id with an activity type id string; the same
        // type strings appear again for the day route attributes below.
        addDefaultAttribute(new ActivityLogTime("hoursother", employeeService, contractService, "2"), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTime("hoursinternal", employeeService, contractService, "7"), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTime("hourstransport", employeeService, contractService, "1"), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTime("hoursparking", employeeService, contractService, "6"), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTime("hourswork", employeeService, contractService, "3"), timeReg, ResourceAttributeType.VIEW_ONLY);

        // Each insert call adds three attributes for one activity type, one per work-hour
        // interval; for example insert("time", "3", ...) adds timedayinterval, timeeveninginterval
        // and timenightinterval, all for type "3".
        insert("time", "3", employeeService, contractService);
        insert("timetransport", "1", employeeService, contractService);
        insert("timeextrahours", "5", employeeService, contractService);
        insert("timeovertime", "4", employeeService, contractService);
        insert("timeinternal", "7", employeeService, contractService);

        addDefaultAttribute(new ActivityLogOnDuty(activityTypeService, employeeService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        // Added only when an employee provider was supplied.
        if (employeeService != null) {
            addDefaultAttribute(new ActivityLogEmployee(employeeService), dutyRoster, ResourceAttributeType.VIEW_ONLY);
        }
        // ActivityLogAssignedRoute reads the log's employee and day as a duty day, as
        // EmployeeComboBox hands it one.
        if (routeService != null) {
            // The adapter itself is registered with no module group and is skipped entirely when
            // no route provider is given.
            addDefaultAttribute(new ResourceAttributeBySource<ActivityLog, DutyDay>(al -> ActivityProfileUtil.toDutyRoster((ActivityLog) al),
                    new ActivityLogAssignedRoute(routeService, activityLogService)), ResourceAttributeType.VIEW_ONLY);
        }
        // Both final worktime attributes take contract and employee providers, so they are skipped
        // together when either one is null.
        if (contractService != null && employeeService != null) {
            addDefaultAttribute(new ActivityLogFinalWorktime(contractService, employeeService, activityLogService), timeReg, ResourceAttributeType.VIEW_ONLY);
            addDefaultAttribute(new ActivityLogFinalWorktimeHours(contractService, employeeService, activityLogService), timeReg, ResourceAttributeType.VIEW_ONLY);
        }

        // From here on the constructor adds attributes to other resource types' factories fetched
        // from the shared controller, so those factories gain these attributes when this factory
        // is built.
        ResourceAttributeFactory<ServiceAgreement> saf = controller.getFactory(ServiceAgreement.class);
        if (activityTypeService != null) {
            // The activity type attribute on service agreements goes in the agreement theme group,
            // without VIEW_ONLY.
            saf.addDefaultAttribute(new ResourceActivityType(activityTypeService),
                    ServiceAgreementAttributeFactory.agreementTheme);
        }

        // Fulfillment is added no matter which optional services are null, and is grouped under
        // the rota theme.
        saf.addDefaultAttribute(new ServiceAgreementFulfillment(
                        activityLogService, groupService,
                        serviceAgreementProvider, servicePackageProvider, propertyService,
                        new DayTimeIntervalUtil(propertyService)),
                RotaVisitAttributeFactory.rotaTheme, ResourceAttributeType.VIEW_ONLY);


        ResourceAttributeFactory<DayRouteHeader> resourceAttributeFactory = controller.getFactory(DayRouteHeader.class);
        {
            // Built once and used twice: its entries are registered directly, and their type ids
            // also serve as the exclusion list when the non-default loop adds one attribute per
            // remaining activity type.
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
                // Needs the provider for the full list of types, so without it day routes only get
                // the five defaults.
                addNonDefaultDayRouteActivites(defaultActivities, activityTypeService,
                        resourceAttributeFactory, activityLogService);
            }
        }


        // The remaining day route attributes (transport distance, transport time, visit count,
        // visit duration and time-when) each take the activity log service and share the dayRoute
        // group.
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


        // Contracts get the activity type attribute in the duty roster group, without VIEW_ONLY,
        // and only when an activity type provider exists.
        ResourceAttributeFactory<Contract> sc = controller.getFactory(Contract.class);
        if (activityTypeService != null) {
            sc.addDefaultAttribute(new ResourceActivityType(activityTypeService), dutyRoster);
        }

        // Resource groups get a view-only duty roster refresh attribute with no module group.
        ResourceAttributeFactory<ResourceGroup> factory = controller.getFactory(ResourceGroup.class);
        factory.addDefaultAttribute(
                new ResourceGroupDutyRosterRefresh(activityLogService),
                ResourceAttributeType.VIEW_ONLY);

    }

    /**
     * Registers each given default with the day route factory in the dayRoute group, view-only, in
     * array order.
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
     * Adds a view-only day route attribute for each activity type from the provider whose id is
     * not among the defaults. For example, with types whose ids are "3" and "9", only "9" gets an
     * attribute. Unlike the defaults, these use the type's name as the attribute id and are built
     * with idUsedAsText true.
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
     * True when any default's activity type string equals the type's id; the comparison is exact
     * string equality, so "3" matches "3" but not "03".
     */
    private boolean isActivityTypeDefault(final DayRouteActivityTime[] defaultDayRouteActivityTimes,
                                          final ActivityType activity) {
        return Arrays.stream(defaultDayRouteActivityTimes)
                .anyMatch(defaultActivity -> activity.getId().equals(defaultActivity.getActivityType()));
    }

    /**
     * Adds three ActivityLogTimeByWorkHour attributes for one type, suffixing the id with
     * dayinterval, eveninginterval and nightinterval and pairing them with interval ids "1", "2"
     * and "3" in that order.
     */
    private void insert(String id, String type, ResourceProvider<Employee> employeeService, ResourceProvider<Contract> contractService) {
        addDefaultAttribute(new ActivityLogTimeByWorkHour(id + "dayinterval", employeeService, contractService, "1", type), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTimeByWorkHour(id + "eveninginterval", employeeService, contractService, "2", type), timeReg, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ActivityLogTimeByWorkHour(id + "nightinterval", employeeService, contractService, "3", type), timeReg, ResourceAttributeType.VIEW_ONLY);
    }

    /**
     * Registers an attribute with no module group or attribute type by delegating to the base
     * implementation.
     */
    public void addDefaultAttribute(AbstractResourceAttribute<ActivityLog> attribute) {
        super.addDefaultAttribute(attribute);
    }
}
