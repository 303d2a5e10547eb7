/*
 * Wires the planning module together. Activate builds shared helpers from the injected services
 * and creates one command handler per planning operation method. It then attaches named planning
 * measures to each handler and hands the combined handler map to a PlanningCommandEventRule. The
 * five calendar handlers and the rota handler share the same transport util, visit profile
 * provider and route-when provider instances, but each handler gets its own freshly built measure
 * objects. Besides the two handler maps, the event rule is the only state kept, and getEventRules
 * needs activate to have run first.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningService;
import dk.jalrolix.dispatch.planning.handlers.AbstractCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.CalendarPlanningCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.CompactVisitsCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.ExternalCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.PlanTransportsCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.PlanVisitCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.ReplanVisitsCommandHandler;
import dk.jalrolix.dispatch.planning.handlers.RotaPlanningCommandHandler;
import dk.jalrolix.dispatch.planning.measures.InformNeededMeasure;
import dk.jalrolix.dispatch.planning.measures.PlanningRotaMeasure;
import dk.jalrolix.dispatch.planning.measures.RouteIdleTimeMeasure;
import dk.jalrolix.dispatch.planning.measures.ServicAgreementsNotFulfilledMeasure;
import dk.jalrolix.dispatch.planning.measures.ServicAgreementsNotFulfilledRotaMeasure;
import dk.jalrolix.dispatch.planning.measures.StashedMeasure;
import dk.jalrolix.dispatch.planning.measures.TransportTime;
import dk.jalrolix.dispatch.planning.measures.VisitProfileEmployeeMeasure;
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
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Keeps no services of its own; a subclass gathers the dependencies and calls activate with them.
 */
public class PlanningServiceImpl implements PlanningService {

    /**
     * Keyed by operation method and filled only in activate. Putting a method again replaces the
     * earlier handler, so a second activate swaps in new handlers instead of adding more.
     */
    Map<PlanningOperationMethod, CalendarPlanningCommandHandler> calendarHandlers = new HashMap<>();
    /**
     * Same scheme for rota planning; after activate it holds only the planRota entry.
     */
    Map<PlanningOperationMethod, RotaPlanningCommandHandler> rotaHandlers = new HashMap<>();

    /**
     * Null until activate has run; it is the single rule returned by getEventRules.
     */
    private PlanningCommandEventRule commandEventRule;

    /**
     * Order matters here. Helpers and validators come first because the handler constructors take
     * them, and measures are added only once the handlers exist. The event rule is built last so
     * it receives the fully populated map. No argument is checked for null here; each is passed on
     * as it is.
     */
    protected void activate(GeoDistanceService distanceService, CustomerService customerService, ServiceAgreementService serviceAgreementService, EmployeeService employeeService, Supplier<PersonalCalendar> personalCalendar, RouteCalendar routeCalendar, RouteService routeService, DayRouteService dayRouteService, Rota rota, QualificationService qualificationService, PropertyService propertyService, PlanningProfileService planingProfileService, PlanningOperationService planingOperationService, CommandService commandService, ActivityLogService activityLogService, ContractService contractService, ValidationService validationService, ResourceProvider<Location> locationService) {

        // One transport util is shared by every handler and by the routeWaitingTime and
        // transportTime measures, for calendar and rota planning alike.
        TransportDayRouteUtil transportUtil = new TransportDayRouteUtil(distanceService, customerService, employeeService, routeService, propertyService, locationService);

        // This single validator instance is handed to all five calendar handlers.
        ServiceVisitValidator serviceVisitValidator = new ServiceVisitValidator(serviceAgreementService, customerService, employeeService, routeCalendar, routeService, dayRouteService, rota,qualificationService, null, propertyService);
        // deaktiver regel
        serviceVisitValidator.close();

        // Shared by the visit profile provider below, by the planvisit, replan, external and rota
        // handlers, and by the customerProfileEmployees measures.
        VisitProfileUtil visitProfileUtil = new VisitProfileUtil(customerService, serviceAgreementService, routeCalendar, dayRouteService, rota,routeService, propertyService);
        // Maps a customer id to a visit profile using the customer's activity log from
        // TimeUtility.firstDate(). If a log exists, the util derives the profile from it. If no
        // log exists, the result is a profile with the util's default from/to range, no entries
        // and the null version. A null result from getVisitProfile also falls back this way,
        // because Optional.map turns null into an empty Optional, so the provider never returns
        // null.
        Function<String, VisitProfile> visitProfileProvider = customerId -> Optional.ofNullable(activityLogService.getActivityLogBySourceId(Customer.class, customerId, TimeUtility.firstDate())).map(activityLog -> visitProfileUtil.getVisitProfile(activityLog,true)).orElse(new VisitProfile(customerId,VisitProfileUtil.getFrom(),VisitProfileUtil.getTo(), Map.of(), Version.getNullVersion()));

        // One provider instance serves all six handlers.
        RouteWhenProvider routeWhenProvider = getRouteWhenProvider(propertyService, routeService, contractService, employeeService, activityLogService, dayRouteService);

        // The five calendar handlers take different helpers. Compact gets neither the distance
        // service nor visit profiles, and planTransport gets only the distance service. Planvisit
        // gets only the visit profile provider and util. Replan and external get both, plus the
        // personal calendar supplier.
        calendarHandlers.put(PlanningOperationMethod.compact, new CompactVisitsCommandHandler(rota,serviceAgreementService, routeCalendar, routeService, dayRouteService, commandService, planingProfileService, transportUtil,serviceVisitValidator,propertyService,routeWhenProvider,validationService, planingOperationService));
        calendarHandlers.put(PlanningOperationMethod.planTransport, new PlanTransportsCommandHandler(rota,serviceAgreementService, distanceService, routeCalendar, commandService, routeService, dayRouteService, planingProfileService, propertyService, transportUtil,serviceVisitValidator,routeWhenProvider,validationService, planingOperationService));
        calendarHandlers.put(PlanningOperationMethod.planvisit, new PlanVisitCommandHandler(rota,serviceAgreementService, routeCalendar, routeService, dayRouteService, commandService,planingProfileService, transportUtil, serviceVisitValidator,visitProfileProvider,visitProfileUtil,propertyService,routeWhenProvider,validationService, planingOperationService));
        calendarHandlers.put(PlanningOperationMethod.replan, new ReplanVisitsCommandHandler(rota,serviceAgreementService, personalCalendar,routeCalendar, routeService, dayRouteService, commandService, planingProfileService, transportUtil, serviceVisitValidator, distanceService,propertyService,visitProfileProvider, visitProfileUtil,routeWhenProvider,validationService, planingOperationService));
        calendarHandlers.put(PlanningOperationMethod.external, new ExternalCommandHandler(rota,serviceAgreementService, personalCalendar, routeCalendar, routeService, dayRouteService, commandService, planingProfileService, transportUtil, serviceVisitValidator, distanceService,propertyService,visitProfileProvider, visitProfileUtil,routeWhenProvider,validationService, planingOperationService));

        // Runs after all five puts, so every calendar handler receives the same six measure names.
        // The lambda creates new measure objects per handler, so no measure instance is shared
        // between handlers.
        calendarHandlers.values().forEach(h -> {
            h.addPlanningMeasure("customerInformNeeded", new InformNeededMeasure());
            h.addPlanningMeasure("serviceAgreementNotFulfilled", new ServicAgreementsNotFulfilledMeasure(propertyService));
            h.addPlanningMeasure("routeWaitingTime", new RouteIdleTimeMeasure(transportUtil));
            h.addPlanningMeasure("transportTime", new TransportTime(transportUtil));
            h.addPlanningMeasure("customerProfileEmployees", new VisitProfileEmployeeMeasure(propertyService, visitProfileProvider,visitProfileUtil));
            h.addPlanningMeasure("stashedVisits", new StashedMeasure());
        });

        // Unlike the service visit validator, this one takes the validation service and no day
        // route service; only the rota handler uses it.
        RotaVisitValidator rotaVisitValidator = new RotaVisitValidator(serviceAgreementService, customerService, employeeService, routeCalendar, routeService, rota, qualificationService, validationService, propertyService);
        // deaktiver regel
        rotaVisitValidator.close();

        // The rota handler is the only handler also given the customer, employee and location
        // services directly.
        rotaHandlers.put(PlanningOperationMethod.planRota, new RotaPlanningCommandHandler(rota, serviceAgreementService, routeService, commandService, planingProfileService, transportUtil,rotaVisitValidator,distanceService,propertyService,visitProfileProvider,visitProfileUtil,routeWhenProvider,validationService, planingOperationService, customerService, employeeService, locationService));
        // Rota planning gets four of the calendar measure names, leaving out customerInformNeeded
        // and stashedVisits. Three of them wrap the calendar measure in a PlanningRotaMeasure,
        // while serviceAgreementNotFulfilled uses a dedicated rota measure.
        rotaHandlers.values().forEach(h -> {
            h.addPlanningMeasure("serviceAgreementNotFulfilled", new ServicAgreementsNotFulfilledRotaMeasure(propertyService));
            h.addPlanningMeasure("routeWaitingTime", new PlanningRotaMeasure(new RouteIdleTimeMeasure(transportUtil),employeeService, serviceAgreementService, routeService));
            h.addPlanningMeasure("transportTime", new PlanningRotaMeasure(new TransportTime(transportUtil),employeeService, serviceAgreementService, routeService));
            h.addPlanningMeasure("customerProfileEmployees", new PlanningRotaMeasure(new VisitProfileEmployeeMeasure(propertyService,visitProfileProvider,visitProfileUtil), employeeService, serviceAgreementService, routeService));
        });

        // Merges both maps into one lookup for the event rule. The key sets are disjoint (five
        // calendar methods and planRota). If a key appeared in both, the rota handler would win,
        // because it is put second.
        Map<PlanningOperationMethod, AbstractCommandHandler<?, ?>> handlers = new HashMap<PlanningOperationMethod, AbstractCommandHandler<?, ?>>();
        handlers.putAll(calendarHandlers);
        handlers.putAll(rotaHandlers);

        commandEventRule = new PlanningCommandEventRule(commandService, propertyService, handlers, planingOperationService);
    }

    /**
     * Builds a WorktimeFinalUtil from the contract, employee and activity log services. It then
     * wraps that util, together with the property, route and day route services, in a
     * DefaultRouteWhenProvider. The parameter named dayRouteHeaderService is the DayRouteService
     * that activate passes in.
     */
    private RouteWhenProvider getRouteWhenProvider(PropertyService propertyService, RouteService routeService, ContractService contractService, EmployeeService employeeService, ActivityLogService activityLogService, DayRouteService dayRouteHeaderService) {
        WorktimeFinalUtil worktimeFinalUtil = new WorktimeFinalUtil(contractService, employeeService, activityLogService);
        RouteWhenProvider routeWhenProvider;
        routeWhenProvider = new DefaultRouteWhenProvider(propertyService, routeService, dayRouteHeaderService, worktimeFinalUtil);
        return routeWhenProvider;
    }

    /**
     * Returns an immutable one-element list. List.of rejects null, so a call before activate
     * throws NullPointerException instead of returning a list that holds a null rule.
     */
    public List<ResourceEventRule> getEventRules() {
        return List.of(commandEventRule);
    }
}
