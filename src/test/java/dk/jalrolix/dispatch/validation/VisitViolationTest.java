package dk.jalrolix.dispatch.validation;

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
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.impl.CalendarServiceLoader;
import dk.jalrolix.dispatch.calendar.impl.RouteCalendarLoader;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.customer.impl.CustomerServiceLoader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.impl.DayRouteServiceLoader;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employee.impl.EmployeeServiceLoader;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.location.impl.GeoDistanceServiceLoader;
import dk.jalrolix.dispatch.location.impl.GeoLocationServiceLoader;
import dk.jalrolix.dispatch.location.impl.LocationServiceLoader;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.impl.PropertyServiceLoader;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.impl.RotaServiceLoader;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.impl.RouteServiceLoader;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.routegroup.impl.RouteGroupServiceLoader;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.validation.impl.ValidationServiceLoader;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tenant's services wired as TenantManager wires them, over SQLite in a temp folder: a calendar
 * visit outside its agreement's visit hours gets a violation, one inside them none.
 */
class VisitViolationTest {

    @TempDir
    static Path home;

    @Test
    void visitOutsideAgreementHoursGetsAViolation() throws Exception {
        System.setProperty("user.home", home.toString());
        String tenant = "violationtest";
        TenantExecutors.addApprovedTenant(tenant);
        TenantExecutors.setTenantThreadContext(tenant);
        try {
            PropertyUtils propertyUtils = PropertyUtils.getTenantPropertyUtils(tenant);
            DatabaseService db = DatabaseServiceLoader.load(propertyUtils);
            PropertyService ps = PropertyServiceLoader.load(propertyUtils, db);
            ((ServerModule) ps).activate();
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
            RotaCalendar calendar = RouteCalendarLoader.load(cs, sas, db, ps, rota, rs, drs);
            CalendarService cals = CalendarServiceLoader.load(cs, es, sas, ps, rota, rs, drs, calendar);
            ActivityLogService als = ActivityServiceLoader.load(cs, es, sas, calendar, db, gds, ps, rota, rs, drs, ls, cals);
            ValidationService vs = ValidationServiceLoader.load(als, cs, es, sas, cals, db, gls, ps, rota, rs, drs);
            for (Object service : List.of(db, gls, ls, uas, cs, es, sas, rgs, rs, drs, rota, gds, calendar, cals, als, vs)) {
                ((ServerModule) service).activate();
            }

            Customer customer = CustomerFactory.createCustomer("c1", "Customer One", List.of(), Map.of());
            cs.setResource(customer, cs.getVersionModifierFactory().getVersionModifier(customer, Version.Users.service));
            Hours hours = new Hours();
            for (DayOfWeek day : DayOfWeek.values()) {
                hours.setHour(day, new When(8 * 60, 120));
            }
            ServiceAgreement sa = ServiceAgreementFactory.createServiceAgreement("sa1", LocalDate.now().minusDays(7), null, customer,
                    "Morning help", new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(),
                    List.of(), Version.getNullVersion());
            sas.setResource(sa, sas.getVersionModifierFactory().getVersionModifier(sa, Version.Users.service));

            LocalDate day = LocalDate.now().plusDays(1);
            ServiceVisit late = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "late", customer, sa, "r1",
                    new WhenDate(day, 14 * 60, 30), Map.of(), Version.getNullVersion());
            ServiceVisit onTime = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "ontime", customer, sa, "r1",
                    new WhenDate(day, 9 * 60, 30), Map.of(), Version.getNullVersion());
            calendar.setResource(late, calendar.getVersionModifierFactory().getVersionModifier(late, Version.Users.service));
            calendar.setResource(onTime, calendar.getVersionModifierFactory().getVersionModifier(onTime, Version.Users.service));

            assertTrue(waitFor(() -> hasOutsideHours(vs, "late")), "violation for the visit at 14:00");
            assertFalse(hasOutsideHours(vs, "ontime"), "no violation for the visit at 9:00");
        } finally {
            TenantExecutors.clearTenantThreadContext();
        }
    }

    private static boolean hasOutsideHours(ValidationService vs, String visitId) {
        return vs.getResourcesBySource(AbstractResource.class, visitId).stream()
                .anyMatch(v -> v.getSubType() == SubType.Visit_OutsideServiceAgreementHours && !v.getVersion().isDeleted());
    }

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
