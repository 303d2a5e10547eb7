/*
 * Wires the planning subsystem together when it is activated, using the injected services. It
 * first builds one route-timing provider that each command wraps separately, plus a
 * personal-planning helper that it registers as a pre-update rule on the command service. Unless
 * the environment mode is disabled, it then builds the calendar and rota command handlers and
 * gives each its named measures. Both handler maps are merged into one map keyed by operation
 * method and handed to a command event rule. That rule and a statistics rule form the list
 * returned by getEventRules, so activate must run before that list holds anything.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningPersonalUtil;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningService;
import dk.jalrolix.dispatch.planning.PlanningServiceMode;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.handlers.AbstractCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.AbstractOptaPlannerCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.CalendarPlanningCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.CompactVisitsCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.ExternalCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.PlanTransportsCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.PlanVisitCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.RotaPlanningCommandHandler;
import dk.jalrolix.dispatch.planning.measures.CustomerDistributionMeasure;
import dk.jalrolix.dispatch.planning.measures.InformNeededMeasure;
import dk.jalrolix.dispatch.planning.measures.PlanningRotaMeasure;
import dk.jalrolix.dispatch.planning.measures.RouteIdleTimeMeasure;
import dk.jalrolix.dispatch.planning.measures.ServicAgreementsNotFulfilledMeasure;
import dk.jalrolix.dispatch.planning.measures.ServicAgreementsNotFulfilledRotaMeasure;
import dk.jalrolix.dispatch.planning.measures.StashedMeasure;
import dk.jalrolix.dispatch.planning.measures.TransportTime;
import dk.jalrolix.dispatch.planning.measures.VisitProfileEmployeeMeasure;
import dk.jalrolix.dispatch.planning.rules.PlanningStatisticsEventRule;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.rotavisit.RotaVisitValidator;
import dk.jalrolix.dispatch.validation.servicevisit.ServiceVisitValidator;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesEncoder;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builds one planning command handler per operation method and attaches its measures. It also
 * holds the event rules that pass commands to those handlers.
 */
public class PlanningServiceImpl implements PlanningService {
    /**
     * Calendar handlers keyed by operation method. activate fills this with compact, planvisit,
     * replan, external and planTransport, and leaves it empty when the mode is disabled. The field
     * has package visibility, not private.
     */
    Map<PlanningOperationMethod, CalendarPlanningCommandHandler> calendarHandlers =
            new HashMap<>();
    /**
     * After activation this holds only the planRota handler. It is kept apart from
     * calendarHandlers because its validator and measure set differ, and the two maps are merged
     * only when the event rule is built.
     */
    Map<PlanningOperationMethod, RotaPlanningCommandHandler> rotaHandlers = new HashMap<>();
    /**
     * Starts as an immutable empty list, so getEventRules never returns null, whether activate has
     * not run yet or the mode is disabled.
     */
    private List<ResourceEventRule> commandEventRule = List.of();

    /**
     * The order of steps matters. The pre-update rule is registered first, then the mode is read,
     * and the shared helpers are built before any handler. Measures are added only once all
     * handlers of a kind exist, and the event rules come last so they see the complete handler
     * map. Calling activate again would call addPreUpdateRule again and replace the map entries
     * under the same keys.
     */
    protected void activate(GeoDistanceService distanceService,
            CustomerService customerService, ServiceAgreementService serviceAgreementService,
            EmployeeService employeeService, Supplier<PersonalCalendar> personalCalendar,
            RotaCalendar routeCalendar, RouteService routeService,
            DayRouteService dayRouteService, Rota rota,
            QualificationService qualificationService, PropertyService propertyService,
            PlanningProfileService planingProfileService,
            PlanningOperationService planingOperationService, CommandService commandService,
            ActivityLogService activityLogService, DutyRosterService dutyRosterService,
            ContractService contractService, ValidationService validationService,
            ResourceProvider<Location> locationService) {
        // routeCalendar and rotaCalendar refer to the same object. Later code passes routeCalendar
        // to the validators and helpers and rotaCalendar to the handlers.
        var rotaCalendar = routeCalendar; //as final for lamda
        // Built once per activation from contract, employee, duty-roster and day-route data; see
        // getRouteWhenProvider for how it is assembled.
        var routeWhen = getRouteWhenProvider(propertyService, routeService, contractService,
                employeeService, dutyRosterService, dayRouteService);
        // Each command gets its own provider around the shared base one. Its day-route limit
        // therefore stays out of other commands.
        var routeWhenProvider =
                (Function<Command, RouteWhenProvider>) (command -> DefaultRouteWhenProvider
                        .getRouteProvider(command, routeWhen));

        // Built before the mode check because the pre-update rule needs it. The same instance is
        // later passed to PlanningUtil, so the rule and every handler share one personal calendar
        // supplier and one per-command route function.
        var planningPersonalUtil = new PlanningPersonalUtil(propertyService, routeWhenProvider,
                personalCalendar, dayRouteService, customerService, serviceAgreementService);
        // Registered before the mode check, so this rule is in place even when planning is
        // disabled.
        commandService.addPreUpdateRule(new RequestPlanningPreUpdateRule(planningPersonalUtil));

        // The mode is read from the environment properties. Only disabled is tested here, so any
        // other mode builds the full set of handlers.
        var mode = PlanningServiceMode.getMode(propertyService.getEnvironmentPropertyUtils());

        // Disabled mode stops here. No handlers are created and getEventRules keeps returning the
        // empty list.
        if (mode == PlanningServiceMode.disabled) {
            return;
        }

        // One TransportDayRouteUtil is shared by every handler of both kinds and by the
        // routeWaitingTime and transportTime measures.
        var transportUtil = new TransportDayRouteUtil(distanceService, customerService,
                employeeService, routeService, propertyService, locationService);

        // A single instance is passed to all five calendar handlers; the rota handler gets a
        // separate RotaVisitValidator.
        ServiceVisitValidator serviceVisitValidator = new ServiceVisitValidator(
                serviceAgreementService, customerService, employeeService, routeCalendar,
                routeService, dayRouteService, rota, qualificationService, null, propertyService);
        serviceVisitValidator.close();

        // Captured by visitProfileProvider below. That provider is in turn shared by PlanningUtil
        // and by every customerProfileEmployees measure, calendar and rota alike.
        var VisitProfileEmployeeEncoder = new VisitProfileEmployeesEncoder(propertyService);
        // A customer with no activity log, or one whose log yields no profile, gets an empty
        // profile over the default period. Callers therefore never receive null.
        Function<String, VisitProfile> visitProfileProvider = customerId -> Optional
                .ofNullable(activityLogService.getActivityLogBySourceId(Customer.class, customerId,
                        TimeUtility.firstDate()))
                .map(ac -> VisitProfileEmployeeEncoder.getVisitProfile(ac, true))
                .orElse(new VisitProfile(customerId, VisitProfileUtil.getFrom(),
                        VisitProfileUtil.getTo(), Map.of(), Version.getNullVersion()));

        // Shared by the planvisit, replan, external and planRota handlers and by every
        // customerProfileEmployees measure. The compact and planTransport handlers do not receive
        // it.
        var visitProfileUtil = new VisitProfileEmployeesUtil(customerService,
                serviceAgreementService, routeCalendar, dayRouteService, rota, routeService,
                propertyService);

        // One PlanningUtil is shared by every handler and uses the per-command route provider.
        var planningUtil = new PlanningUtil(rota, propertyService, routeWhenProvider,
                visitProfileProvider, planningPersonalUtil);
        //initialize command handlers
        calendarHandlers.put(PlanningOperationMethod.compact,
                new CompactVisitsCommandHandler(rota, serviceAgreementService, rotaCalendar,
                        routeService, dayRouteService, commandService, planingProfileService,
                        transportUtil, serviceVisitValidator, propertyService, validationService,
                        planingOperationService, planningUtil));

        // Unlike compact, planvisit also receives visitProfileUtil, placed between the validator
        // and propertyService.
        calendarHandlers.put(PlanningOperationMethod.planvisit,
                new PlanVisitCommandHandler(rota, serviceAgreementService, rotaCalendar,
                        routeService, dayRouteService, commandService, planingProfileService,
                        transportUtil, serviceVisitValidator, visitProfileUtil, propertyService,
                        validationService, planingOperationService, planningUtil));

        // Replan is served by AbstractOptaPlannerCommandHandler itself rather than by a subclass.
        calendarHandlers.put(PlanningOperationMethod.replan,
                new AbstractOptaPlannerCommandHandler(serviceAgreementService, rota, rotaCalendar,
                        routeService, dayRouteService, commandService, planingProfileService,
                        transportUtil, serviceVisitValidator, distanceService, propertyService,
                        visitProfileUtil, validationService, planingOperationService,
                        planningUtil));

        // External takes the same arguments as replan, in the same order, apart from the position
        // of serviceAgreementService and rota.
        calendarHandlers.put(PlanningOperationMethod.external,
                new ExternalCommandHandler(rota, serviceAgreementService, rotaCalendar,
                        routeService, dayRouteService, commandService, planingProfileService,
                        transportUtil, serviceVisitValidator, distanceService, propertyService,
                        visitProfileUtil, validationService, planingOperationService,
                        planningUtil));

        // This constructor takes its arguments in its own order: distanceService comes third, and
        // planningUtil comes before validationService. Check this order when adding or reordering
        // parameters.
        calendarHandlers.put(PlanningOperationMethod.planTransport,
                new PlanTransportsCommandHandler(rota, serviceAgreementService, distanceService,
                        rotaCalendar, commandService, routeService, dayRouteService,
                        planingProfileService, propertyService, transportUtil,
                        serviceVisitValidator, planningUtil, validationService,
                        planingOperationService));

        //add measures to calendar handlers
        calendarHandlers.values().forEach(h -> {
            // Every calendar handler gets the same measure names. The instances are created inside
            // the loop, so no measure object is shared between handlers.
            h.addPlanningMeasure("customerInformNeeded", new InformNeededMeasure());
            // This is the calendar variant. The rota handler registers
            // ServicAgreementsNotFulfilledRotaMeasure under the same name.
            h.addPlanningMeasure("serviceAgreementNotFulfilled",
                    new ServicAgreementsNotFulfilledMeasure(propertyService));

            // Idle time is computed through the shared transportUtil, the same object the handlers
            // use for travel between visits.
            h.addPlanningMeasure("routeWaitingTime",
                    new RouteIdleTimeMeasure(transportUtil));

            // Uses the same transportUtil as routeWaitingTime, so both measures rely on one
            // distance source.
            h.addPlanningMeasure("transportTime",
                    new TransportTime(transportUtil));

            // Uses the same visitProfileProvider as PlanningUtil, so a customer without a log is
            // measured against the empty default-period profile.
            h.addPlanningMeasure("customerProfileEmployees", new VisitProfileEmployeeMeasure(
                    propertyService, visitProfileProvider, visitProfileUtil));

            // Takes no services. Like customerDistribution, it is registered only for calendar
            // handlers.
            h.addPlanningMeasure("stashedVisits", new StashedMeasure());

            // The last calendar measure. Seven names are registered per calendar handler in total.
            h.addPlanningMeasure("customerDistribution", new CustomerDistributionMeasure());
        });

        //initialize rota planning
        var rotaVisitValidator = new RotaVisitValidator(serviceAgreementService, customerService,
                employeeService, rotaCalendar, routeService, rota, qualificationService,
                validationService, propertyService);
        rotaVisitValidator.close();

        // Unlike the calendar handlers, the rota handler takes no calendar or day-route service.
        // It does receive the customer, employee and location services directly.
        rotaHandlers.put(PlanningOperationMethod.planRota,
                new RotaPlanningCommandHandler(rota, serviceAgreementService, routeService,
                        commandService, planingProfileService, transportUtil, rotaVisitValidator,
                        distanceService, propertyService, visitProfileUtil, validationService,
                        planingOperationService, customerService, employeeService, locationService,
                        planningUtil));

        // Uses the calendar measure names, with the calendar measures wrapped in
        // PlanningRotaMeasure. Rota handlers get no inform-needed, stashed or
        // customer-distribution measure.
        rotaHandlers.values().forEach(h -> {
            // Registered directly, not wrapped in PlanningRotaMeasure, because a rota-specific
            // class exists for this measure.
            h.addPlanningMeasure("serviceAgreementNotFulfilled",
                    new ServicAgreementsNotFulfilledRotaMeasure(propertyService));

            // PlanningRotaMeasure wraps a calendar measure and gives it the employee,
            // service-agreement and route services. A new inner measure is created per rota
            // handler, so no instance is shared with the calendar handlers.
            h.addPlanningMeasure("routeWaitingTime",
                    new PlanningRotaMeasure(new RouteIdleTimeMeasure(transportUtil),
                            employeeService, serviceAgreementService, routeService));

            // Same wrapping as routeWaitingTime, around a fresh TransportTime that uses the shared
            // transportUtil.
            h.addPlanningMeasure("transportTime",
                    new PlanningRotaMeasure(
                            new TransportTime(transportUtil),
                            employeeService, serviceAgreementService, routeService));

            // Wraps a new VisitProfileEmployeeMeasure built with the same provider and util as the
            // calendar version, so both kinds score profile employees from the same data.
            h.addPlanningMeasure("customerProfileEmployees",
                    new PlanningRotaMeasure(new VisitProfileEmployeeMeasure(propertyService,
                            visitProfileProvider, visitProfileUtil), employeeService,
                            serviceAgreementService, routeService));

        });

        //Initialize event rule
        Map<PlanningOperationMethod, AbstractCommandHandler<?, ?>> handlers = new HashMap<>();
        // Both maps are keyed by method. An entry from rotaHandlers would replace a calendar entry
        // under the same method, but the methods used here are all different.
        handlers.putAll(calendarHandlers);
        handlers.putAll(rotaHandlers);
        // The list is replaced as a whole, so getEventRules returns either the empty list or both
        // rules.
        commandEventRule = List.of(
                new PlanningCommandEventRule(commandService, propertyService, handlers,
                        planingOperationService),
                new PlanningStatisticsEventRule(planingOperationService, activityLogService,
                        routeService));
    }


    /**
     * Creates a new WorktimeFinalUtil on each call. activate calls this only once, so all commands
     * share one base provider.
     */
    private RouteWhenProvider getRouteWhenProvider(PropertyService propertyService,
            RouteService routeService, ContractService contractService,
            EmployeeService employeeService, DutyRosterService dutyRosterService,
            DayRouteService dayRouteHeaderService) {

        // A new WorktimeFinalUtil is created on each call and is owned by the provider built
        // below.
        var worktimeFinalUtil = new WorktimeFinalUtil(contractService, employeeService,
                dutyRosterService);
        // The day-route service arrives here as dayRouteHeaderService; activate passes its
        // dayRouteService for it.
        RouteWhenProvider routeWhenProvider = new DefaultRouteWhenProvider(propertyService,
                routeService, dayRouteHeaderService, worktimeFinalUtil);
        // activate keeps this instance as the base that each command's provider wraps.
        return routeWhenProvider;
    }

    /**
     * Stays empty until activate has run past the disabled check.
     */
    public List<ResourceEventRule> getEventRules() {
        // Returns the field as it is. Both values it can hold come from List.of, so callers cannot
        // modify the list.
        return commandEventRule;
    }
}
