/*
 * Runs the planning commands end to end on a full set of server services, backed by a database
 * under a temporary home directory. Setup loads each service from ones built before it, activates
 * them all, and stores a server setting, planning profiles and operations, an employee, routes,
 * customers, agreements, and calendar and rota visits for the coming Monday. Most tests file a
 * command through PlanningDayRouteCommand, poll the command service until its state has ended, and
 * read the JSON that a suggestion carries. Two tests instead drive PlanningRotaMeasure directly
 * with a recording measure. All tests share the static data set up once for the class.
 */
package dk.jalrolix.dispatch.planning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.database.impl.DatabaseServiceLoader;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.impl.UserAuthenticationServiceLoader;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.impl.ActivityServiceLoader;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.impl.ServiceAgreementServiceLoader;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.impl.CalendarServiceLoader;
import dk.jalrolix.dispatch.calendar.impl.RouteCalendarLoader;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.command.impl.CommandServiceLoader;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.customer.impl.CustomerServiceLoader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.impl.DayRouteServiceLoader;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.impl.DutyRosterServiceLoader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employee.impl.EmployeeServiceLoader;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.location.impl.GeoDistanceServiceLoader;
import dk.jalrolix.dispatch.location.impl.GeoLocationServiceLoader;
import dk.jalrolix.dispatch.location.impl.LocationServiceLoader;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.planning.impl.PlanningServiceLoader;
import dk.jalrolix.dispatch.planning.measures.PlanningMeasure;
import dk.jalrolix.dispatch.planning.measures.PlanningRotaMeasure;
import dk.jalrolix.dispatch.property.DefaultPropertySet;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.impl.PropertyServiceLoader;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resourcegroup.impl.ResourceGroupServiceLoader;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.impl.RotaServiceLoader;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.impl.RouteServiceLoader;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.routegroup.impl.RouteGroupServiceLoader;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.util.ConstantWait;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.Retry;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.impl.ValidationServiceLoader;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Each planning method put through the command service, picked up by PlanningCommandEventRule and
 * run by its handler, on the tenant's services wired as TenantManager wires them over SQLite.
 */
class PlanningCommandsTest {

    /**
     * The tenant approved with TenantExecutors and set as the thread's context, and also the key
     * for the tenant's property utilities.
     */
    private static final String TENANT = "planningtest";
    /** A Monday, so calendar and rota visits fall on the same day. */
    private static final LocalDate DAY = LocalDate.now().with(TemporalAdjusters.next(java.time.DayOfWeek.MONDAY));

    /**
     * Because the field is static, JUnit creates this directory once for the class and removes it
     * afterwards. It becomes user.home before any service is loaded.
     */
    @TempDir
    static Path home;

    /**
     * These fields are set once in startServices and read by the tests and helpers. commands and
     * calendar are queried by the command tests, and the other three are handed to
     * PlanningRotaMeasure.
     */
    private static CommandService commands;
    private static RotaCalendar calendar;
    private static ServiceAgreement sa;
    private static EmployeeService employees;
    private static ServiceAgreementService agreements;
    private static RouteService routes;

    @BeforeAll
    static void startServices() {
        // Set before the property utilities and database are loaded, so whatever they place under
        // the home directory goes into the temporary directory.
        System.setProperty("user.home", home.toString());
        // The tenant is approved before it is set as this thread's context.
        TenantExecutors.addApprovedTenant(TENANT);
        TenantExecutors.setTenantThreadContext(TENANT);
        PropertyUtils propertyUtils = PropertyUtils.getTenantPropertyUtils(TENANT);
        DatabaseService db = DatabaseServiceLoader.load(propertyUtils);
        // The property service is activated at once, ahead of the others, so the server
        // configuration can be stored before the remaining services are loaded.
        PropertyService ps = PropertyServiceLoader.load(propertyUtils, db);
        ((ServerModule) ps).activate();
        // Rota visits every few days are hidden on the days their route is inactive
        ps.setResource(new DefaultPropertySet(PropertyService.SERVER_CONFIGURATION, Version.getNullVersion(),
                Map.of(RouteService.PROPERTY_ID_HIDE_ROTAVISITS_ON_INACTIVE_ROUTE_DAYS, "true")),
                ps.getVersionModifierFactory().getVersionModifier(Version.Users.service));
        // Each loader takes only services built on earlier lines, which fixes the order of the
        // calls that follow.
        ResourceGroupService rgroups = ResourceGroupServiceLoader.load(db, ps);
        commands = CommandServiceLoader.load(ps, db);
        GeoLocationService gls = GeoLocationServiceLoader.load(ps, db);
        LocationService ls = LocationServiceLoader.load(db, ps, gls);
        UserAuthenticationService uas = UserAuthenticationServiceLoader.load(db, null, ps);
        CustomerService cs = CustomerServiceLoader.load(db, gls, ps);
        EmployeeService es = EmployeeServiceLoader.load(db, gls, ps, uas);
        ServiceAgreementService sas = ServiceAgreementServiceLoader.load(db, gls, cs, ps);
        RouteGroupService rgs = RouteGroupServiceLoader.load(db, ps);
        RouteService rs = RouteServiceLoader.load(es, rgs, db, ps);
        DayRouteService drs = DayRouteServiceLoader.load(es, rs, db, ps);
        RotaService rota = RotaServiceLoader.load(cs, sas, db, ps, rs);
        GeoDistanceService gds = GeoDistanceServiceLoader.load(db, gls, ps);
        calendar = RouteCalendarLoader.load(cs, sas, db, ps, rota, rs, drs);
        CalendarService cals = CalendarServiceLoader.load(cs, es, sas, ps, rota, rs, drs, calendar);
        ActivityLogService als = ActivityServiceLoader.load(cs, es, sas, calendar, db, gds, ps, rota, rs, drs, ls, cals);
        DutyRosterService duty = DutyRosterServiceLoader.load(ps, als);
        ValidationService vs = ValidationServiceLoader.load(als, cs, es, sas, cals, db, gls, ps, rota, rs, drs);
        PlanningService planning = PlanningServiceLoader.load(gls, gds, ps, rgroups, cs, es, sas, calendar, rota, rs, drs,
                commands, als, duty, cals, vs, ls);
        // Activation comes only after every loader has run. The list leaves out the property
        // service, which was already activated above.
        for (Object service : List.of(db, rgroups, commands, gls, ls, uas, cs, es, sas, rgs, rs, drs, rota, gds, calendar,
                cals, als, duty, vs, planning)) {
            ((ServerModule) service).activate();
        }
        // Copied into static fields for the rota measure tests.
        employees = es;
        agreements = sas;
        routes = rs;

        // A profile with the solver's defaults and one operation a method, planning for a second
        PlanningProfile profile = new PlanningProfile("p1", "Default", Map.of(), Version.getNullVersion());
        PlanningProfileService profiles = PlanningProfileUtil.getPlanningProfileService(ps);
        profiles.setResource(profile, profiles.getVersionModifierFactory().getVersionModifier(profile, Version.Users.service));
        PlanningOperationService operations = PlanningOperationUtil.getPlanningOperationService(ps);
        // One operation per method, with an id of op- followed by the method name; request()
        // builds the same id when it files a command.
        for (PlanningOperationMethod method : PlanningOperationMethod.values()) {
            PlanningOperation op = PlanningOperationUtil.createPlanningOperation("op-" + method, method.name(),
                    Map.of(PlanningOperation.PLANNING_PROFILES, "p1", PlanningOperation.PLANNING_DURATION, "1"));
            operations.setResource(op, operations.getVersionModifierFactory().getVersionModifier(op, Version.Users.service));
        }

        // A profile that prices an employee new to the customer above the reward for a visit beside
        // the customer's own, in an operation of its own
        PlanningProfile newEmployeeProfile = new PlanningProfile("p2", "New employee", Map.of(PlanningProfile.NEW_EMPLOYEE_COST,
                "1000", PlanningProfile.POOL_CUSTOMER_VISITS_REWARD, "100"), Version.getNullVersion());
        profiles.setResource(newEmployeeProfile, profiles.getVersionModifierFactory().getVersionModifier(newEmployeeProfile,
                Version.Users.service));
        // Uses the planvisit method but with profile p2, so the new-employee test reads its
        // suggestion under p2 rather than p1.
        PlanningOperation newEmployeeOp = PlanningOperationUtil.createPlanningOperation("op-newemployee",
                PlanningOperationMethod.planvisit.name(), Map.of(PlanningOperation.PLANNING_PROFILES, "p2",
                        PlanningOperation.PLANNING_DURATION, "1"));
        operations.setResource(newEmployeeOp, operations.getVersionModifierFactory().getVersionModifier(newEmployeeOp,
                Version.Users.service));
        // e1 is the employee of route r3, so any visit planned on r3 is given to e1.
        Employee employee = EmployeeFactory.createEmployee("e1", "Anna", List.of(), Map.of());
        es.setResource(employee, es.getVersionModifierFactory().getVersionModifier(employee, Version.Users.service));

        // Four routes working 7:00-15:00, r3 run by e1, a customer whose daily agreement falls between 8:00 and 10:00
        for (String id : List.of("r1", "r2", "r3", "r4")) {
            // Only r3 gets e1 as its employee; every other route has none.
            Route route = RouteFactory.createRoute(id, id.equals("r3") ? "e1" : null,
                    Map.of(Route.WHEN_PROPERTY_ID, HoursJSONConverter.timeEncoding(List.of(new When(7 * 60, 8 * 60))),
                            Route.ACTIVE_DAYGROUPS_PROPERTY_ID, DayGroup.encode(DayGroup.getDayGroups())));
            rs.setResource(route, rs.getVersionModifierFactory().getVersionModifier(route, Version.Users.service));
        }
        // r5 works on week days only
        Route weekdayRoute = RouteFactory.createRoute("r5", null,
                Map.of(Route.WHEN_PROPERTY_ID, HoursJSONConverter.timeEncoding(List.of(new When(7 * 60, 8 * 60))),
                        Route.ACTIVE_DAYGROUPS_PROPERTY_ID, DayGroup.encode(List.of(DayGroup.getDayGroup(DayOfWeek.Monday)))));
        // r5's only active day group is the one DayGroup returns for Monday, and the inactive-day
        // test expects visits from Monday to Friday from it.
        rs.setResource(weekdayRoute, rs.getVersionModifierFactory().getVersionModifier(weekdayRoute, Version.Users.service));
        // c1 stands at a single location; its neighbour c2 below has the same coordinates.
        Customer customer = CustomerFactory.createCustomer("c1", "Customer One",
                List.of(StraightLineTransport.location("g1", 56.16, 10.2)), Map.of());
        cs.setResource(customer, cs.getVersionModifierFactory().getVersionModifier(customer, Version.Users.service));
        Hours hours = new Hours();
        for (DayOfWeek day : DayOfWeek.values()) {
            // The same window on every day of the week: starting at minute 480 and lasting 120,
            // which gives 8:00 to 10:00.
            hours.setHour(day, new When(8 * 60, 120));
        }
        // sa1 starts seven days before DAY, so it is already running on DAY, and it repeats every
        // week.
        sa = ServiceAgreementFactory.createServiceAgreement("sa1", DAY.minusDays(7), null, customer, "Morning help",
                new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(), List.of(),
                Version.getNullVersion());
        sas.setResource(sa, sas.getVersionModifierFactory().getVersionModifier(sa, Version.Users.service));
        // Visits on r1 at 8:00, 10:00 and 13:00 (the last outside the agreement's hours), and a rota visit at 13:00
        for (int i = 0; i < 3; i++) {
            // Start minutes for i = 0, 1, 2 are (8+0)*60 = 480, (8+2)*60 = 600 and (8+4+1)*60 =
            // 780. The extra hour when i = 2 moves v2 from 12:00 to 13:00.
            ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v" + i, customer, sa, "r1",
                    new WhenDate(DAY, (8 + i * 2 + (i == 2 ? 1 : 0)) * 60, 30), Map.of(), Version.getNullVersion());
            calendar.setResource(v, calendar.getVersionModifierFactory().getVersionModifier(v, Version.Users.service));
        }
        // rv1 sits on r1 on DAY at 13:00 for 30 minutes, after the agreement's window, so planRota
        // has a visit to move.
        RotaVisit rv = RotaVisitFactory.createRotaVisit("rv1", customer, sa, DAY, "r1", new When(13 * 60, 30), Map.of());
        rota.setResource(rv, rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.service));
        // At 8:00 a visit of the customer on r3 and one of a neighbour at the same address on r4
        Customer neighbour = CustomerFactory.createCustomer("c2", "Customer Two",
                List.of(StraightLineTransport.location("g2", 56.16, 10.2)), Map.of());
        cs.setResource(neighbour, cs.getVersionModifierFactory().getVersionModifier(neighbour, Version.Users.service));
        ServiceAgreement neighbourSa = ServiceAgreementFactory.createServiceAgreement("sa2", DAY.minusDays(7), null, neighbour,
                "Morning help", new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(),
                List.of(), Version.getNullVersion());
        sas.setResource(neighbourSa, sas.getVersionModifierFactory().getVersionModifier(neighbourSa, Version.Users.service));
        // v3 is c1's visit on r3 and v4 is the neighbour's visit on r4, both at 8:00 on DAY.
        for (ServiceVisit v : List.of(
                ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v3", customer, sa, "r3",
                        new WhenDate(DAY, 8 * 60, 30), Map.of(), Version.getNullVersion()),
                ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v4", neighbour, neighbourSa, "r4",
                        new WhenDate(DAY, 8 * 60, 30), Map.of(), Version.getNullVersion()))) {
            calendar.setResource(v, calendar.getVersionModifierFactory().getVersionModifier(v, Version.Users.service));
        }
    }

    @AfterAll
    static void clearTenant() {
        // Only the thread's tenant context is cleared here; JUnit deletes the temporary home
        // directory itself.
        TenantExecutors.clearTenantThreadContext();
    }

    @ParameterizedTest
    @EnumSource(PlanningOperationMethod.class)
    void commandRunsToCompletionWithASuggestion(PlanningOperationMethod method) throws Exception {
        // request() plans r1 and r2 on DAY using the op- operation of the given method.
        Command command = request(method);

        Command done = waitForEnd(command.getId());
        assertEquals(CommandState.Completed, done.getState(), method + " ended");
        // Only the suggestion of profile p1 is checked, because every op- operation names p1
        // alone.
        PlanningSuggestion suggestion = PlanningDayRouteCommand.getPlanningSuggestions(done).stream()
                .filter(s -> s.getId().equals("p1")).findFirst().orElse(null);
        assertNotNull(suggestion, "suggestion of profile p1");
        // Every method is expected to report calculationStats, whatever it plans.
        assertNotNull(suggestion.getProperty("calculationStats"));
        // This is a switch statement over the enum with arrow cases, so a method that has no case
        // would skip the extra check without failing.
        switch (method) {
            // v2 at 13:00, outside the agreement's hours 8:00-10:00, is moved towards them
            case compact, replan -> assertTrue(visitStarts(suggestion, "calendarVisits", "servicevisits").get("v2") < 13 * 60);
            // the requested agreement gets a new visit beside the day's four
            case planvisit -> assertEquals(5, visitStarts(suggestion, "calendarVisits", "servicevisits").size());
            // the rota visit at 13:00 is moved into the agreement's hours
            case planRota -> assertTrue(visitStarts(suggestion, "rotaVisits", "rotavisits").get("rv1") < 10 * 60 + 30);
            // the first run exports the problem for the external planner
            case external -> assertTrue(new JSONObject(suggestion.getProperty("export")).getJSONObject("routes").has(
                    new DayRouteHeaderId("r1", DAY).getId()));
            // no visit has a transport agreement, so none is planned
            case planTransport -> assertTrue(suggestion.getProperty("calculationStats").startsWith("n=0/4"));
        }
    }

    @Test
    void plannedVisitAvoidsAnEmployeeNewToTheCustomer() throws Exception {
        // Beside the customer's own visit on r3 the new visit earns the reward, but r3's employee is new to the customer
        var requestedBy = commands.getVersionModifierFactory().getVersionModifier(Version.Users.manager);
        // Only r3 and r4 are planned, with sa1 as the agreement that needs a new visit.
        Command command = PlanningDayRouteCommand.requestPlanningSuggestions(commands, "op-newemployee",
                PlanningOperationMethod.planvisit, Set.of(new DayRouteHeaderId("r3", DAY), new DayRouteHeaderId("r4", DAY)),
                Set.of(), Set.of(sa.getId()), requestedBy, Set.of());

        Command done = waitForEnd(command.getId());
        assertEquals(CommandState.Completed, done.getState());
        // orElseThrow fails the test straight away if p2 produced no suggestion.
        PlanningSuggestion suggestion = PlanningDayRouteCommand.getPlanningSuggestions(done).stream()
                .filter(s -> s.getId().equals("p2")).findFirst().orElseThrow();
        JSONArray visits = new JSONObject(suggestion.getProperty("calendarVisits")).getJSONObject("data").getJSONArray("servicevisits");
        List<String> newVisitRoutes = new ArrayList<>();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject v = visits.getJSONObject(i).getJSONObject("data");
            // Any visit other than v3 and v4 is a new one, so its route is recorded.
            if (!Set.of("v3", "v4").contains(v.getString("id"))) {
                newVisitRoutes.add(v.getString("route"));
            }
        }
        // Exactly one new visit is expected, on r4 beside the neighbour's visit. On r3 it would
        // earn the reward of 100, but e1 is new to c1, which costs 1000.
        assertEquals(List.of("r4"), newVisitRoutes);
    }

    @Test
    void rotaMeasureIsGivenAWeeklyVisitOnItsOwnWeekdayOnly() {
        // A weekly rota visit on r1, which is active every day, anchored on DAY, a Monday.
        RotaVisit weekly = RotaVisitFactory.createRotaVisit("rv2", sa, DAY, "r1", new When(13 * 60, 30),
                Map.of(RotaUtil.PROPERTY_FREQUENCY, VisitFrequencyUtil.encodeFrequency(new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1))));

        // Only Monday, DAY's weekday, is expected among the visits handed on.
        assertEquals(Set.of(java.time.DayOfWeek.MONDAY), weekdaysGivenByRotaMeasure(weekly));
    }

    @Test
    void rotaMeasureIsGivenNoVisitOnTheDaysItsRouteIsInactive() {
        // A daily rota visit on r5. The server setting stored at startup hides rota visits on the
        // days their route is inactive, so those days get no visit.
        RotaVisit daily = RotaVisitFactory.createRotaVisit("rv3", sa, DAY, "r5", new When(13 * 60, 30),
                Map.of(RotaUtil.PROPERTY_FREQUENCY, VisitFrequencyUtil.encodeFrequency(new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthDay, 1))));

        assertEquals(Set.of(java.time.DayOfWeek.MONDAY, java.time.DayOfWeek.TUESDAY, java.time.DayOfWeek.WEDNESDAY,
                java.time.DayOfWeek.THURSDAY, java.time.DayOfWeek.FRIDAY), weekdaysGivenByRotaMeasure(daily));
    }

    /** The days of the week of the calendar visits that a rota measure hands to its calendar measure */
    private static Set<java.time.DayOfWeek> weekdaysGivenByRotaMeasure(RotaVisit visit) {
        // Filled in by the stub measure each time the rota measure calls it.
        Set<java.time.DayOfWeek> days = new HashSet<>();
        // The stub is always enabled; it records the weekday of each planned visit it receives and
        // returns their count.
        PlanningMeasure<DayRouteHeader, ServiceVisit> measure = new PlanningMeasure<>() {
            @Override
            public boolean enabled() {
                return true;
            }

            @Override
            public int calculate(PlanningProfile profile, Collection<DayRouteHeader> dayRoutes, List<ServiceVisit> originalVisits,
                    List<ServiceVisit> plannedVisits, List<ServiceVisit> stashedVisits) {
                plannedVisits.forEach(v -> days.add(v.getDate().getDayOfWeek()));
                return plannedVisits.size();
            }
        };
        PlanningProfile profile = new PlanningProfile("p1", "Default", Map.of(), Version.getNullVersion());
        // Called with the visit's route as the only day route, no original or stashed visits, and
        // the rota visit as the only planned one.
        new PlanningRotaMeasure(measure, employees, agreements, routes).calculate(profile, List.of(routes.getResource(visit.getRoute())),
                List.of(), List.of(visit), List.of());
        return days;
    }

    @Test
    void singleRouteCommandCompletesWhenItsPlanningTimeIsOver() throws Exception {
        // One solver a route, stopped by the operation's one second while the solver's own limit is far off
        var requestedBy = commands.getVersionModifierFactory().getVersionModifier(Version.Users.manager);
        // Plans r1 alone on DAY with op-replan, through the overload that also takes the
        // requester's new editor.
        Command command = PlanningDayRouteCommand.requestPlanningSuggestions(commands, "op-replan", PlanningOperationMethod.replan,
                Set.of(new DayRouteHeaderId("r1", DAY)), Set.of(), true, requestedBy, Set.of(), requestedBy.getNewEditor());

        // waitForEnd gives up after about a minute; a command still running by then fails this
        // state check.
        assertEquals(CommandState.Completed, waitForEnd(command.getId()).getState());
    }

    @Test
    void cancelledCommandStops() throws Exception {
        // planRota over r1 and r2.
        Command command = request(PlanningOperationMethod.planRota);
        // Cancelled once the solver has handed over its first solution, so the job is running and its
        // handler waits for it (a cancel during the handler's own database write is lost in its retry)
        for (int i = 0; i < 50 && !hasInitiatedSuggestion(commands.getResource(command.getId())); i++) {
            // Polls every 100 ms for up to five seconds; if no Initiated p1 suggestion appears in
            // that time, the cancel is sent anyway.
            Thread.sleep(100);
        }
        // The solver's result writes may come between the read and the write, so a conflict is retried
        Retry.executeWithLimit(() -> {
            // Each attempt rereads the command, so its write is based on the version stored at
            // that moment. Retry allows up to 10 attempts with a constant wait of 10 between them.
            Command c = commands.getResource(command.getId());
            VersionModifier vm = commands.getVersionModifierFactory().getVersionModifier(c, Version.Users.manager);
            // A failed write then throws instead of passing silently, which gives Retry its cause
            // to try again.
            vm.setPropagateException(true);
            commands.setResourceProperty(c.getId(), "state", CommandState.Cancelled.name(), vm);
        }, new ConstantWait(10), 10);

        // A job left running would mark the command Completed when its planning time is over
        Thread.sleep(4000);
        // The state must still read Cancelled once the wait is over.
        assertEquals(CommandState.Cancelled, commands.getResource(command.getId()).getState());
    }

    private static boolean hasInitiatedSuggestion(Command c) {
        // Null while the command holds no suggestions yet, which counts as not initiated.
        List<PlanningSuggestion> suggestions = PlanningDayRouteCommand.getPlanningSuggestions(c);
        // PLANNING_STATE holds the state as a string, so it is compared with the enum constant's
        // name.
        return suggestions != null && suggestions.stream().anyMatch(s -> s.getId().equals("p1")
                && CommandState.Initiated.name().equals(s.getProperty(PlanningSuggestion.PLANNING_STATE)));
    }

    private static Command request(PlanningOperationMethod method) {
        // Every method plans the same two day routes, r1 and r2 on DAY.
        Set<DayRouteHeaderId> dayRoutes = Set.of(new DayRouteHeaderId("r1", DAY), new DayRouteHeaderId("r2", DAY));
        var requestedBy = commands.getVersionModifierFactory().getVersionModifier(Version.Users.manager);
        // planvisit takes the agreements to plan for, here sa1; every other method uses the
        // overload with a boolean and the requester's new editor.
        return method == PlanningOperationMethod.planvisit
                ? PlanningDayRouteCommand.requestPlanningSuggestions(commands, "op-" + method, method, dayRoutes, Set.of(),
                        Set.of(sa.getId()), requestedBy, Set.of())
                : PlanningDayRouteCommand.requestPlanningSuggestions(commands, "op-" + method, method, dayRoutes, Set.of(),
                        false, requestedBy, Set.of(), requestedBy.getNewEditor());
    }

    /**
     * Maps each visit id to its from value, the start in minutes after midnight that the tests
     * compare against 13 * 60. property names the suggestion field that holds the JSON, and kind
     * names the array under data.
     */
    private static Map<String, Integer> visitStarts(PlanningSuggestion suggestion, String property, String kind) throws Exception {
        JSONArray visits = new JSONObject(suggestion.getProperty(property)).getJSONObject("data").getJSONArray(kind);
        Map<String, Integer> starts = new HashMap<>();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject v = visits.getJSONObject(i).getJSONObject("data");
            // getInt throws if from is absent or not a number, so a malformed suggestion fails the
            // test here.
            starts.put(v.getString("id"), v.getInt("from"));
        }
        return starts;
    }

    /**
     * Polls up to 600 times, 100 ms apart, about a minute in all. If the command has not ended by
     * then, the last read is returned so the caller's state assertion reports the failure.
     */
    private static Command waitForEnd(String id) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Command c = commands.getResource(id);
            // hasEnded decides which states count as final, so Completed and Cancelled both end
            // the wait.
            if (CommandState.hasEnded(c.getState())) {
                return c;
            }
            Thread.sleep(100);
        }
        return commands.getResource(id);
    }
}
