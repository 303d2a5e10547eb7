/*
 * Supplies the visit checks run on service visits and, for each kind of related resource (service
 * visit, personal visit, rota visit, service agreement, day route header, route, customer,
 * employee), returns the service visits to check, all looked up in the route calendar with
 * tentative visits included. The constructor registers most checks and keeps the services. Update
 * streams are attached separately by bindResourceStreams, and the personal-calendar check with its
 * stream only once bindPersonalCalender's callback fires. accepts limits checking to
 * calendar-owned visits that are not ad hoc.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.AbstractValidator;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This validator validates on ServiceVisit resources.
 *
 */
public class ServiceVisitValidator extends AbstractValidator<ServiceVisit> {

    /**
     * Source of every visit lookup below; also passed to TooFewAssignedEmployees and used as the
     * fallback in the private getResource.
     */
    private RouteCalendar calendar;
    private Rota rota;
    private ServiceAgreementService adminService;
    private DayRouteService dayRouteService;
    private RouteService routeService;
    private CustomerService customerService;
    private EmployeeService employeeService;

    @Override
    protected List<ServiceVisit> getResourcesByServiceVisit(
            ServiceVisit serviceVisit) {
        // Only calendar-owned visits yield anything; for any other owner nothing is returned.
        if (serviceVisit.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
            // Static route, we must also validate on paired and related visits
            List<ServiceVisit> visits = new LinkedList<>();
            visits.add(serviceVisit);

            Set<TimeRelationFulfillment> relations = TimeRelationUtil
                    .getTimeRelationFulfillments(serviceVisit);
            // Only relations where this visit is the fulfiller are followed. For example, a visit
            // with two relations of which one is a fulfiller gives a list of the visit plus the
            // one referenced visit, looked up by reference id without a tentative filter.
            relations.stream().filter(TimeRelationFulfillment::isFulfiller)
                    .map(r -> calendar.getResource(r
                            .getReferenceId())).forEach(visits::add);
            return visits;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    protected List<ServiceVisit> getResourcesByPersonalVisit(
            PersonalVisit visit) {
        // Visits referenced by violations sourced from this personal visit
        List<ServiceVisit> visits = new LinkedList<>();
        // Violations sourced from this personal visit, with deleted ones pruned; the null check
        // covers a null result from pruning.
        List<Violation> violations = ResourceUtil.pruneDeleted(service
                .getResourcesBySource(AbstractResource.class, visit.getId()));
        if (violations != null) {
            // Each violation's "visit_id" property is resolved in the calendar. Violations without
            // that property, and ids the calendar cannot find, are dropped.
            visits.addAll(
                    violations.stream().map(v
                            -> v.getProperty("visit_id"))
                    .filter(Objects::nonNull)
                    .map(id -> calendar.
                            getResource(id, TentativeFilter.include))
                    .filter(Objects::nonNull).
                    collect(Collectors.toList()));
        }
        // The window is the visit's single date (d to d), and the calendar source is chosen by
        // isCustomer, keyed by the visit's route id in both cases.
        LocalDate d = visit.getDate();
        if (visit.isCustomer()) {
            visits.addAll(calendar.getResourcesBySource(Customer.class,
                    visit.getRouteId(), d, d, TentativeFilter.include));
        } else {
            visits.addAll(calendar.getResourcesBySource(Employee.class,
                    visit.getRouteId(), d, d, TentativeFilter.include));
        }
        return visits;
    }

    @Override
    protected List<ServiceVisit> getResourcesByRotaVisit(RotaVisit rotaVisit) {
        // From today with an open end (null). Only visits whose id equals their origin id are
        // kept.
        return calendar
                .getResourcesBySource(ServiceAgreement.class,
                        rotaVisit.getServiceAgreementId(), LocalDate.now(),
                        null, TentativeFilter.include)
                .stream().filter(rv -> rv.getId().equals(rv.getOriginId()))
                .collect(Collectors.toList());
    }

    @Override
    protected List<ServiceVisit> getResourcesByServiceAgreement(
            ServiceAgreement serviceAgreement) {
        // Same date window as the rota case, but without the origin-id filter.
        return calendar.getResourcesBySource(ServiceAgreement.class,
                serviceAgreement.getId(), LocalDate.now(), null,
                TentativeFilter.include);
    }

    @Override
    protected List<ServiceVisit> getResourcesByDayRouteHeader(
            DayRouteHeader dayRouteHeader, DayRouteHeader prev) {
        // Limited to the header's own date, and deleted visits are removed here.
        return calendar.getResourcesBySource(Route.class,
                dayRouteHeader.getRouteId(), dayRouteHeader.getDate(),
                dayRouteHeader.getDate(), TentativeFilter.include)
                .stream().filter(v -> !v.isDeleted())
                .collect(Collectors.toList());
    }

    @Override
    protected List<ServiceVisit> getResourcesByRoute(Route route, Route prev) {
        // Visits on this route from today onward, with no end date.
        return calendar.getResourcesBySource(Route.class, route.getId(),
                LocalDate.now(), null, TentativeFilter.include);
    }

    @Override
    protected List<ServiceVisit> getResourcesByCustomer(Customer customer) {
        return calendar.getResourcesBySource(Customer.class, customer.getId(),
                LocalDate.now(), null, TentativeFilter.include);
    }

    @Override
    protected List<ServiceVisit> getResourcesByEmployee(Employee employee) {
        return calendar.getResourcesBySource(Employee.class, employee.getId(),
                LocalDate.now(), null, TentativeFilter.include);
    }

    /**
     * Registration order follows the addValidator calls; OverlapsCustomerCalendar is added later,
     * in setupPersonalCalendar.
     */
    public ServiceVisitValidator(ServiceAgreementService serviceAgreementService,
            CustomerService customerService,
            EmployeeService employeeService,
            RouteCalendar routeCalendar,
            RouteService routeService,
            DayRouteService dayRouteService,
            Rota rota, QualificationService qualificationService,
            ValidationService service, PropertyService propertyService) {
        super(service, propertyService);
        this.calendar = routeCalendar;
        this.rota = rota;
        this.adminService = serviceAgreementService;
        this.dayRouteService = dayRouteService;
        this.routeService = routeService;
        this.customerService = customerService;
        this.employeeService = employeeService;
        addValidator(new OutsideServiceAgreementHours(propertyService));
        addValidator(new DeliveryDaysValidator(propertyService));
        // Registered only when a validation service is given; this validator is passed in as its
        // storage.
        if (service != null) {
            addValidator(new TooFewAssignedEmployees(calendar, this));
        }
        addValidator(new HidesRotaVisit(rota));
        addValidator(new BadEmployeeAssignment(customerService, dayRouteService));
        addValidator(new NonPreferredGender(dayRouteService));
        addValidator(new MissingQualification(dayRouteService,
                employeeService, routeService, qualificationService, propertyService));
        // Gets ids resolved through the private getResource, so the additional provider is
        // consulted before the calendar.
        addValidator(new TimeRelationFulfilled(serviceAgreementService,
                this::getResource, rota));
        addValidator(new ActualTimeRegistrationDelay(propertyService, routeCalendar));
        addValidator(new OutsideServiceCenterHours(dayRouteService, routeService, propertyService));
    }

    private ServiceVisit getResource(String id) {
        // If the additional provider is null, or returns null for the id, the calendar result is
        // used. Because orElse takes an already computed value, the calendar lookup runs on every
        // call.
        return Optional.ofNullable(addtionalResourceProvider)
                .map(p -> p.getResource(id))
                .orElse(calendar.getResource(id));
    }

    /**
     * Sets up the personal calendar once calendarService reports it added.
     */
    public void bindPersonalCalender(CalendarService calendarService) {
        // The callback is registered under the personal calendar's id and casts what it receives
        // to PersonalCalendar.
        calendarService.routeCalendarAdded(PersonalCalendar
                .getPersonalCalendarId(),
                calendar -> setupPersonalCalendar((PersonalCalendar) calendar));
    }

    public void bindResourceStreams() {
        // Subscribes to update streams from all seven held services.
        addResoureStream(calendar.resourceUpdated());
        addResoureStream(rota.resourceUpdated());
        addResoureStream(adminService.resourceUpdated());
        addResoureStream(dayRouteService.resourceUpdated());
        addResoureStream(routeService.resourceUpdated());
        addResoureStream(customerService.resourceUpdated());
        addResoureStream(employeeService.resourceUpdated());
    }

    /**
     * Attach the OverlapsCustomerCalendar and listen for updates from the
     * PersonalCalendar.
     */
    private void setupPersonalCalendar(PersonalCalendar personalCalendar) {
        // Called from the bindPersonalCalender callback, so this check and its stream exist only
        // once the personal calendar has been added.
        addValidator(new OverlapsCustomerCalendar(personalCalendar, this));
        addResoureStream(personalCalendar.resourceUpdated());
    }

    @Override
    protected ServiceVisit getResource(String resourceId, LocalDate date) {
        // Looks up by id alone with tentative visits included; the date argument does not narrow
        // the lookup.
        return calendar.getResource(resourceId, TentativeFilter.include);
    }

    @Override
    protected boolean accepts(ServiceVisit visit) {
        // Ad-hoc visits are skipped even when the calendar owns them.
        return visit.getCurrentOwner() == ServiceVisit.Origin.Calendar
                && !visit.isAdHoc();
    }
}
