/*
 * Builds the full tenant service graph over SQLite in a temporary home folder, seeds one customer,
 * one weekly agreement and one route, then checks validation, calendar mirroring, listing filters,
 * geo-location updates and day-route locking end to end. Every service and seeded resource is
 * static and shared by all tests, so each test adds resources under its own ids and dates instead
 * of resetting state. Validation and several updates happen asynchronously, so those assertions
 * poll through waitFor. In startServices each loader is handed only services built before it, and
 * activation follows once all are loaded.
 */
package dk.jalrolix.dispatch.core.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.impl.CalendarServiceLoader;
import dk.jalrolix.dispatch.calendar.impl.RouteCalendarLoader;
import dk.jalrolix.dispatch.calendar.impl.SemiMirroredCalendar;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.customer.impl.CustomerServiceLoader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.LockedRouteUtil;
import dk.jalrolix.dispatch.dayroute.impl.DayRouteServiceLoader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employee.impl.EmployeeServiceLoader;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationFactory;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.location.impl.GeoDistanceServiceLoader;
import dk.jalrolix.dispatch.location.impl.GeoLocationServiceLoader;
import dk.jalrolix.dispatch.location.impl.LocationServiceLoader;
import dk.jalrolix.dispatch.management.jobs.LockDayRouteJob;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.impl.PropertyServiceLoader;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.role.RoleUtil;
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
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.impl.ValidationServiceLoader;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tenant's services wired as TenantManager wires them, over SQLite in a temp folder.
 */
class TenantServicesTest {

    /**
     * Used as the tenant id, as the prefix of tenant-scoped system properties, and as the folder
     * under the temp home that holds the databases, as the rota index test's path shows.
     */
    private static final String TENANT = "servicestest";

    /**
     * Static so that one folder lives for the whole class; JUnit creates it before the BeforeAll
     * method runs and removes it after the last test.
     */
    @TempDir
    static Path home;

    /**
     * Static because the BeforeAll method is static, and every test works against these same
     * instances.
     */
    private static CustomerService cs;
    private static ServiceAgreementService sas;
    private static PropertyService ps;
    private static DayRouteService drs;
    private static RouteService rs;
    private static EmployeeService es;
    private static RotaService rota;
    private static RotaCalendar calendar;
    private static CalendarService cals;
    private static ValidationService vs;
    private static GeoLocationService gls;
    private static LocationService ls;
    /**
     * Seeded once in startServices and reused as the owner and agreement of most visits the tests
     * create.
     */
    private static Customer customer;
    private static ServiceAgreement sa;
    /**
     * Shared weekly hours given to every agreement the tests create, filled with the same window
     * for each day of the week in startServices.
     */
    private static Hours hours = new Hours();

    @BeforeAll
    static void startServices() {
        // user.home is redirected first, so everything loaded afterwards resolves its files under
        // the temp folder rather than the real home.
        System.setProperty("user.home", home.toString());
        // The rota's group cache on, with no time window
        System.setProperty(TENANT + ".dk.jalrolix.dispatch.rotavisit.cachefilterwindow", "0");
        // The tenant is approved and bound to this thread before any tenant properties are read;
        // clearTenant removes the binding again.
        TenantExecutors.addApprovedTenant(TENANT);
        TenantExecutors.setTenantThreadContext(TENANT);
        PropertyUtils propertyUtils = PropertyUtils.getTenantPropertyUtils(TENANT);
        DatabaseService db = DatabaseServiceLoader.load(propertyUtils);
        // The property service alone is activated right after loading, before the loaders that
        // take it, and it is left out of the activation list below.
        ps = PropertyServiceLoader.load(propertyUtils, db);
        ((ServerModule) ps).activate();
        gls = GeoLocationServiceLoader.load(ps, db);
        ls = LocationServiceLoader.load(db, ps, gls);
        UserAuthenticationService uas = UserAuthenticationServiceLoader.load(db, null, ps);
        cs = CustomerServiceLoader.load(db, gls, ps);
        es = EmployeeServiceLoader.load(db, gls, ps, uas);
        sas = ServiceAgreementServiceLoader.load(db, gls, cs, ps);
        RouteGroupService rgs = RouteGroupServiceLoader.load(db, ps);
        rs = RouteServiceLoader.load(es, rgs, db, ps);
        drs = DayRouteServiceLoader.load(es, rs, db, ps);
        rota = RotaServiceLoader.load(cs, sas, db, ps, rs);
        GeoDistanceService gds = GeoDistanceServiceLoader.load(db, gls, ps);
        calendar = RouteCalendarLoader.load(cs, sas, db, ps, rota, rs, drs);
        cals = CalendarServiceLoader.load(cs, es, sas, ps, rota, rs, drs, calendar);
        ActivityLogService als = ActivityServiceLoader.load(cs, es, sas, calendar, db, gds, ps, rota, rs, drs, ls, cals);
        vs = ValidationServiceLoader.load(als, cs, es, sas, cals, db, gls, ps, rota, rs, drs);
        // Activation starts only after every service is loaded, and it follows the load order;
        // each object must implement ServerModule, or the cast throws ClassCastException.
        for (Object service : List.of(db, gls, ls, uas, cs, es, sas, rgs, rs, drs, rota, gds, calendar, cals, als, vs)) {
            ((ServerModule) service).activate();
        }

        // One customer with a weekly agreement whose visits fall between 8:00 and 10:00
        customer = CustomerFactory.createCustomer("c1", "Customer One", List.of(), Map.of());
        // Every store call takes a version modifier made by the same service's factory for that
        // resource, attributed to the service user.
        cs.setResource(customer, cs.getVersionModifierFactory().getVersionModifier(customer, Version.Users.service));
        for (DayOfWeek day : DayOfWeek.values()) {
            hours.setHour(day, new When(8 * 60, 120));
        }
        // Starting seven days back places every test date after the agreement's start.
        sa = ServiceAgreementFactory.createServiceAgreement("sa1", LocalDate.now().minusDays(7), null, customer,
                "Morning help", new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(),
                List.of(), Version.getNullVersion());
        sas.setResource(sa, sas.getVersionModifierFactory().getVersionModifier(sa, Version.Users.service));
        // Route r1 gets a null second argument, where r2 later passes an employee id. Several
        // tests put visits on r1, and the lock test relies on its having no working hours.
        Route route = RouteFactory.createRoute("r1", null, Map.of());
        rs.setResource(route, rs.getVersionModifierFactory().getVersionModifier(route, Version.Users.service));
    }

    /**
     * Removes the cache-window property and the thread's tenant binding, so later test classes in
     * the same JVM start without them.
     */
    @AfterAll
    static void clearTenant() {
        System.clearProperty(TENANT + ".dk.jalrolix.dispatch.rotavisit.cachefilterwindow");
        TenantExecutors.clearTenantThreadContext();
    }

    @Test
    void visitOutsideAgreementHoursGetsAViolation() throws Exception {
        // Tomorrow lies within the agreement's span, since the agreement started a week ago with
        // no end.
        LocalDate day = LocalDate.now().plusDays(1);
        // 14 * 60 = 840 minutes is 14:00, four hours after the 8:00 to 10:00 window closes.
        ServiceVisit late = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "late", customer, sa, "r1",
                new WhenDate(day, 14 * 60, 30), Map.of(), Version.getNullVersion());
        // 9:00 plus 30 minutes ends at 9:30, inside the window.
        ServiceVisit onTime = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "ontime", customer, sa, "r1",
                new WhenDate(day, 9 * 60, 30), Map.of(), Version.getNullVersion());
        calendar.setResource(late, calendar.getVersionModifierFactory().getVersionModifier(late, Version.Users.service));
        calendar.setResource(onTime, calendar.getVersionModifierFactory().getVersionModifier(onTime, Version.Users.service));

        // The late visit's violation is polled for. The on-time visit is checked only once, after
        // that violation exists, so its negative result is read after validation has had time to
        // run.
        assertTrue(waitFor(() -> hasOutsideHours("late")), "violation for the visit at 14:00");
        assertFalse(hasOutsideHours("ontime"), "no violation for the visit at 9:00");
    }

    @Test
    void visitsAgainstThePreferredGenderGetTheirViolation() throws Exception {
        // Bo's gender Male conflicts with Anna's preferredGender Female below.
        Employee bo = EmployeeFactory.createEmployee("e2", "Bo", List.of(), Map.of("gender", "Male"));
        es.setResource(bo, es.getVersionModifierFactory().getVersionModifier(bo, Version.Users.service));
        // Route r2 is tied to e2 and active on all day groups, so visits on it fall to Bo on any
        // weekday.
        Route route = RouteFactory.createRoute("r2", "e2", Map.of(Route.ACTIVE_DAYGROUPS_PROPERTY_ID, DayGroup.encode(DayGroup.getDayGroups())));
        rs.setResource(route, rs.getVersionModifierFactory().getVersionModifier(route, Version.Users.service));
        Customer anna = CustomerFactory.createCustomer("c2", "Anna", List.of(), Map.of("preferredGender", "Female"));
        cs.setResource(anna, cs.getVersionModifierFactory().getVersionModifier(anna, Version.Users.service));
        ServiceAgreement help = ServiceAgreementFactory.createServiceAgreement("sa2", LocalDate.now(), null, anna, "Help",
                new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(),
                List.of(), Version.getNullVersion());
        sas.setResource(help, sas.getVersionModifierFactory().getVersionModifier(help, Version.Users.service));

        // TemporalAdjusters.next never returns the same day, so this Monday is always after today
        // and after each agreement's start.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(java.time.DayOfWeek.MONDAY));
        ServiceVisit visit = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "male", anna, help, "r2",
                new WhenDate(monday, 9 * 60, 30), Map.of(), Version.getNullVersion());
        calendar.setResource(visit, calendar.getVersionModifierFactory().getVersionModifier(visit, Version.Users.service));
        RotaVisit rv = RotaVisitFactory.createRotaVisit("rv2", anna, help, monday, "r2", new When(9 * 60, 30), Map.of());
        rota.setResource(rv, rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.service));

        // The calendar visit and the rota visit each get their own subtype, and both are polled
        // for.
        assertTrue(waitFor(() -> has("male", SubType.Visit_NonPreferredGender)), "violation for the visit on Bo's route");
        assertTrue(waitFor(() -> has("rv2", SubType.RotaVisit_NonPreferredGender)), "violation for the rota visit on Bo's route");
    }

    @Test
    void rotaVisitShowsOnTheRotaMirrorCalendar() {
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(java.time.DayOfWeek.MONDAY));
        RotaVisit rv = RotaVisitFactory.createRotaVisit("rv1", customer, sa, monday, "r1", new When(9 * 60, 30), Map.of());
        rota.setResource(rv, rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.service));

        RouteCalendar mirror = cals.getRouteCalendar(RouteCalendar.getRotaMirrorCalendarId());
        // The window runs from next Monday through monday + 13, which is exactly two weeks.
        List<ServiceVisit> visits = mirror.getResourcesBySource(ServiceAgreement.class, "sa1", monday, monday.plusDays(13), TentativeFilter.exclude);
        // A weekly rota visit should surface as two mirror visits, next Monday and the Monday
        // after.
        assertEquals(List.of(monday, monday.plusWeeks(1)), visits.stream().map(ServiceVisit::getDate).toList());
    }

    @Test
    void visitStoredAgainOnTheMirrorCalendarIsListedOnlyWhereItNowIs() {
        // The semi-mirrored calendar's id is the default calendar id followed by its POSTFIX.
        SemiMirroredCalendar mirror = (SemiMirroredCalendar) cals.getRouteCalendar(RouteCalendar.getDefaultCalendarId() + SemiMirroredCalendar.POSTFIX);
        LocalDate day = LocalDate.now().plusDays(3);
        // Stored, moved to the next day, and stored there again
        for (LocalDate date : List.of(day, day.plusDays(1), day.plusDays(1))) {
            ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "mirrored", customer, sa, "r1",
                    new WhenDate(date, 9 * 60, 30), Map.of(), Version.getNullVersion());
            mirror.setResource(v, calendar.getVersionModifierFactory().getVersionModifier(v, Version.Users.service));
        }

        // After the move, the old day must list nothing, and the second store on the new day must
        // not add a duplicate.
        assertEquals(List.of(), mirror.getDayRoute("r1", day, false).getVisits());
        assertEquals(List.of("mirrored"), mirror.getDayRoute("r1", day.plusDays(1), false).getVisits().stream().map(ServiceVisit::getId).toList());
    }

    @Test
    void rotaDatabaseOnSQLiteGetsTheVersionProcessingIndex() throws Exception {
        // The path expects the rota database under the temp home, in the tenant's folder and its
        // .dispatch subfolder.
        Path file = home.resolve(TENANT).resolve(".dispatch").resolve("RotaDatabase1.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
                ResultSet index = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE name = 'rotavisits_history_vp'")) {
            // A row in sqlite_master with that name means the index was created.
            assertTrue(index.next(), "(version,processing) index on the rota history");
        }
    }

    @Test
    void visitsListedWithALimitKeepToTheIdFilter() {
        LocalDate day = LocalDate.now().plusDays(2);
        for (String id : List.of("listed", "unlisted")) {
            ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, id, customer, sa, "r1",
                    new WhenDate(day, 9 * 60, 30), Map.of(), Version.getNullVersion());
            calendar.setResource(v, calendar.getVersionModifierFactory().getVersionModifier(v, Version.Users.service));
        }

        // Filtering from epoch 0 admits every date, and the limit of 100 is far above the visits
        // this class creates, so only the id filter can drop "unlisted".
        List<String> ids = calendar.getResourcesAsStream(new ResourceFilter.DateResourceFilter(new Date(0)),
                new ResourceFilter.LimitResourceFilter(100), new ResourceFilter.ResourceIdFilter(Set.of("listed")))
                .map(ServiceVisit::getId).toList();
        assertEquals(List.of("listed"), ids);
    }

    /**
     * Depends on the zero cache window set in startServices.
     */
    @Test
    void rotaVisitsListedSinceLongAgoComeFromStorageWhenTheCacheHasNoWindow() {
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(java.time.DayOfWeek.MONDAY));
        RotaVisit rv = RotaVisitFactory.createRotaVisit("rv4", customer, sa, monday, "r1", new When(11 * 60, 30), Map.of());
        rota.setResource(rv, rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.service));

        // Listed for a planner of one resource group, which visits in no group pass
        List<String> ids = rota.getResourcesAsStream(new ResourceFilter.DateResourceFilter(new Date(0)),
                new ResourceFilter.ResourceGroupFilter(Set.of("north"), true, true)).map(RotaVisit::getId).toList();
        // The ids are printed in the failure message to show what the listing did return.
        assertTrue(ids.contains("rv4"), ids.toString());
    }

    @Test
    void dailyRotaVisitStopsAfterItsRepeats() {
        ServiceAgreement daily = ServiceAgreementFactory.createServiceAgreement("sa3", LocalDate.now(), null, customer,
                "Daily help", new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(),
                List.of(), Version.getNullVersion());
        sas.setResource(daily, sas.getVersionModifierFactory().getVersionModifier(daily, Version.Users.service));
        // Daily on Mondays and Wednesdays, two visits in all
        When when = new When(9 * 60, 30);
        Map<String, String> prop = new java.util.TreeMap<>();
        RotaUtil.setFrequency(prop, new VisitFrequencyImpl(VisitFrequency.Kind.Daily, 1, 1, 2));
        // Monday and Wednesday both use the same 9:00, 30-minute slot with no deviation.
        RotaUtil.setWhenDeviations(prop, RotaUtil.getNoDeviationsMap(List.of(DayOfWeek.Monday, DayOfWeek.Wednesday), when));
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(java.time.DayOfWeek.MONDAY));
        RotaVisit rv = RotaVisitFactory.createRotaVisit("rv3", customer, daily, monday, "r1", when, prop);
        rota.setResource(rv, rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.service));

        RouteCalendar mirror = cals.getRouteCalendar(RouteCalendar.getRotaMirrorCalendarId());
        List<ServiceVisit> visits = mirror.getResourcesBySource(ServiceAgreement.class, "sa3", monday, monday.plusDays(13), TentativeFilter.exclude);
        // Monday and Monday + 2 (Wednesday) are expected, and nothing in the second week, because
        // the repeats have run out by then.
        assertEquals(List.of(monday, monday.plusDays(2)), visits.stream().map(ServiceVisit::getDate).toList());
    }

    @Test
    void employeeAssignedToADayRouteSeesItsVisits() {
        Employee eva = EmployeeFactory.createEmployee("e3", "Eva", List.of(), Map.of());
        es.setResource(eva, es.getVersionModifierFactory().getVersionModifier(eva, Version.Users.service));
        Route route = RouteFactory.createRoute("r3", null, Map.of());
        rs.setResource(route, rs.getVersionModifierFactory().getVersionModifier(route, Version.Users.service));
        LocalDate day = LocalDate.now().plusDays(2);
        // The header assigns Eva to route r3 on that day, and this link is the only connection
        // between her and the visit.
        DayRouteHeader header = DayRouteHeaderFactory.createDayRouteHeader(route, day, eva, false);
        drs.setResource(header, drs.getVersionModifierFactory().getVersionModifier(header, Version.Users.service));
        ServiceVisit visit = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "assigned", customer, sa, "r3",
                new WhenDate(day, 9 * 60, 30), Map.of(), Version.getNullVersion());
        calendar.setResource(visit, calendar.getVersionModifierFactory().getVersionModifier(visit, Version.Users.service));

        // Without an end date, the visits of the employee's assigned day routes
        List<ServiceVisit> visits = calendar.getResourcesBySource(Employee.class, "e3", LocalDate.now(), null, TentativeFilter.include);
        assertEquals(List.of("assigned"), visits.stream().map(ServiceVisit::getId).toList());
    }

    @Test
    void employeeGetsTheNewAddressOfItsSecondGeoLocation() throws Exception {
        // This local named home shadows the static temp folder field inside this method.
        GeoLocation home = geoLocation("g3", "Home Street 1");
        GeoLocation cabin = geoLocation("g4", "Cabin Road 1");
        Employee ida = EmployeeFactory.createEmployee("e4", "Ida", List.of(home, cabin), Map.of());
        es.setResource(ida, es.getVersionModifierFactory().getVersionModifier(ida, Version.Users.service));
        assertEquals("Cabin Road 1", es.getResource("e4").getGeoLocations().get(1).getWrittenAddress());

        // The update reuses id g4 and passes the stored version read back from the service,
        // whereas new geo locations use the null version.
        GeoLocation moved = GeoLocationFactory.createGeoLocation("g4", "Cabin Road 2", "Cabin Road 2", null, gls.getResource("g4").getVersion());
        gls.setResource(moved, gls.getVersionModifierFactory().getVersionModifier(moved, Version.Users.service));

        // The employee's address changes asynchronously after the geo location is stored, so the
        // check polls. Index 1 is the cabin, the second entry in the order given at creation.
        assertTrue(waitFor(() -> "Cabin Road 2".equals(es.getResource("e4").getGeoLocations().get(1).getWrittenAddress())),
                "the employee's second address updated");
    }

    @Test
    void locationWhosePropertiesNameAnotherGeoLocationTakesIt() {
        Location office = new Location("l1", geoLocation("g5", "Office Street 1"), new HashMap<>(Map.of("name", "Office")), Version.getNullVersion());
        ls.setResource(office, ls.getVersionModifierFactory().getVersionModifier(office, Version.Users.service));
        // Only g6 needs to be stored here, so the returned object is ignored.
        geoLocation("g6", "Office Street 2");

        // Pointing the geolocation property at another stored id should swap the location's geo
        // location itself, not only the property value, and both are asserted.
        ls.addResourceProperties("l1", Map.of(Location.PROPERTY_GEOLOCATION, "g6"),
                ls.getVersionModifierFactory().getVersionModifier(ls.getResource("l1"), Version.Users.service));
        assertEquals("Office Street 2", ls.getResource("l1").getGeoLocation().getWrittenAddress());
        assertEquals("g6", ls.getResource("l1").getProperty(Location.PROPERTY_GEOLOCATION));
    }

    @Test
    void rolesListedSinceADateWithALimitKeepToBoth() throws Exception {
        RoleService roles = RoleUtil.getRoleService(ps);
        String before = roles.createRole("Driver", Map.of(), roles.getVersionModifierFactory().getVersionModifier(Version.Users.service));
        // The 5 ms sleeps give the three roles distinct modification times, so the date filter can
        // tell them apart.
        Thread.sleep(5);
        String first = roles.createRole("Nurse", Map.of(), roles.getVersionModifierFactory().getVersionModifier(Version.Users.service));
        Thread.sleep(5);
        roles.createRole("Cleaner", Map.of(), roles.getVersionModifierFactory().getVersionModifier(Version.Users.service));

        // Filtering from Driver's own modification time should leave out Driver, and the limit of
        // 1 then keeps only Nurse, the next role created, ahead of Cleaner.
        List<String> ids = roles.getResourcesAsStream(new ResourceFilter.DateResourceFilter(roles.getResource(before).getVersion().getModified()),
                new ResourceFilter.LimitResourceFilter(1)).map(Role::getId).toList();
        assertEquals(List.of(first), ids);
    }

    @Test
    void lockDayRouteJobLocksTodaysDayRoute() throws Exception {
        // The route starts unlocked, which relies on no earlier test having locked r1's day route
        // for today.
        assertFalse(drs.getDayRouteHeader("r1", LocalDate.now()).isLockToCalendar());
        // Route r1 has no working hours, so its lock time has passed
        LockDayRouteJob.lockDayRoutes(drs, rs, new LockedRouteUtil(ps));

        // Locking takes effect asynchronously after the job call returns, so the check polls.
        assertTrue(waitFor(() -> drs.getDayRouteHeader("r1", LocalDate.now()).isLockToCalendar()), "today's day route of r1 locked");
    }

    /**
     * Stores the geo location with the null version and returns the copy read back from the
     * service rather than the object it created.
     */
    private static GeoLocation geoLocation(String id, String address) {
        GeoLocation gl = GeoLocationFactory.createGeoLocation(id, address, address, null, Version.getNullVersion());
        gls.setResource(gl, gls.getVersionModifierFactory().getVersionModifier(gl, Version.Users.service));
        return gls.getResource(id);
    }

    private static boolean hasOutsideHours(String visitId) {
        return has(visitId, SubType.Visit_OutsideServiceAgreementHours);
    }

    /**
     * Matches any validation result attached to the visit id with the given subtype, and skips
     * results whose version is marked deleted.
     */
    private static boolean has(String visitId, SubType type) {
        return vs.getResourcesBySource(AbstractResource.class, visitId).stream()
                .anyMatch(v -> v.getSubType() == type && !v.getVersion().isDeleted());
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 seconds at worst. It checks the condition
     * before the first sleep, returns true on the first success, and returns false once the tries
     * run out.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
