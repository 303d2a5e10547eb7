/*
 * Coordinates validation of rota-owned service visits. It registers the BadEmployeeAssignment and
 * MissingQualification checks with the AbstractValidator base and adds the update streams of the
 * calendar, rota, agreements, day routes, routes, customers and employees. For each kind of
 * changed resource it finds the service visits to revalidate, most of them filtered down to
 * rota-owned visits. accepts then filters out visits whose day route keeps its default employee
 * with no changed route properties. The calendar, rota and day route service are shared by all
 * lookup methods.
 */
package dk.jalrolix.dispatch.validation.virtualvisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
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
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.AbstractValidator;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *  Validator for determining if a certain service agreement is violated for a virtual visit (e.g. an occurrence of a repeated service visit).
 */
public class VirtualVisitValidator extends AbstractValidator<ServiceVisit> {

    private Rota rota;

    private RouteCalendar calendar;

    private DayRouteService dayRouteService;

    /**
     * Instantiates a new virtual visit validator.
     *
     * @param adminService        the admin info
     * @param customerService     the customer info
     * @param employeeService     the employee info
     * @param routeService        the route service
     * @param dayRouteService     the version of the route own by the employee
     * @param rota                the rota
     * @param qualificationService the qualification info
     */
    public VirtualVisitValidator(ServiceAgreementService adminService,
                                 CustomerService customerService,
                                 EmployeeService employeeService,
                                 CalendarService calendarService,
                                 RouteService routeService,
                                 DayRouteService dayRouteService,
                                 Rota rota,
                                 QualificationService qualificationService,
                                 ValidationService service,
                                 PropertyService propertyService) {
        super(service, propertyService);
        this.rota = rota;
        // The default route calendar is resolved once here; every later visit lookup goes through
        // this instance.
        this.calendar = calendarService.getDefaultRouteCalendar();
        this.dayRouteService = dayRouteService;

        this.addValidator(new BadEmployeeAssignment(customerService, dayRouteService, routeService));
        this.addValidator(new MissingQualification(dayRouteService, routeService, employeeService, qualificationService, propertyService));

        this.addResoureStream(calendar.resourceUpdated());
        this.addResoureStream(rota.resourceUpdated());
        this.addResoureStream(adminService.resourceUpdated());
        this.addResoureStream(dayRouteService.resourceUpdated());
        this.addResoureStream(routeService.resourceUpdated());
        this.addResoureStream(customerService.resourceUpdated());
        this.addResoureStream(employeeService.resourceUpdated());
    }


    @Override
    protected List<ServiceVisit> getResourcesByServiceVisit(ServiceVisit serviceVisit) {
        // Only a calendar-owned visit is returned, as itself; a visit with any other owner yields
        // an empty list.
        if (serviceVisit.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
            return Arrays.asList(serviceVisit);
        }
        return Collections.emptyList();
    }

    @Override
    protected List<ServiceVisit> getResourcesByPersonalVisit(PersonalVisit visit) {
        List<ServiceVisit> visits = new LinkedList<>();
        // If a personal visit causes a violation on a serviceVisit, revalidation is needed.
        List<Violation> violations = ResourceUtil.pruneDeleted(service.getResourcesBySource(AbstractResource.class,visit.getId()));
        if (violations != null) {
            visits.addAll(violations.stream().map(v -> v.getProperty("visit_id"))
                    .filter(Objects::nonNull)
                    .map(id -> calendar.getResource(id, TentativeFilter.include))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
        // If a personal visit is moved on a route with change in employee, the employee can be relocated
        LocalDate d = visit.getDate();
        // The personal visit's route id is used as the source id. It is looked up as a customer or
        // as an employee depending on isCustomer, and only for the personal visit's own date.
        if (visit.isCustomer()) {
            // This also handles ServiceAgreement changes (by customer)
            visits.addAll(calendar.getResourcesBySource(Customer.class, visit.getRouteId(), d, d, TentativeFilter.include));
        } else {
            visits.addAll(calendar.getResourcesBySource(Employee.class, visit.getRouteId(), d, d, TentativeFilter.include));
        }
        return visits;
    }

    @Override
    protected List<ServiceVisit> getResourcesByRotaVisit(RotaVisit rotaVisit) {
        // Takes the route's assigned days from today onward. For each day it composes the visit id
        // from the rota visit id and that date and reloads the visit, so a rota visit with three
        // assigned days gives at most three visits.
        return dayRouteService.getAssignedDaysByRoute(rotaVisit.getRoute(),"",
                LocalDate.now()).stream()
                .map(d -> calendar.getResource(ServiceVisit.getComposedId(rotaVisit.getId(), d),
                        TentativeFilter.include))
                .filter(Objects::nonNull)
                // We are only interested in virtual service visits
                .filter(v -> v.getCurrentOwner() == ServiceVisit.Origin.Rota)
                .collect(Collectors.toList());
    }

    @Override
    protected List<ServiceVisit> getResourcesByServiceAgreement(ServiceAgreement serviceAgreement) {
        // Finds every rota visit whose source is this agreement and expands each one into its
        // dated service visits through getResourcesByRotaVisit.
        return this.rota.getResourcesBySource(ServiceAgreement.class, serviceAgreement.getId())
                .stream().map(this::getResourcesByRotaVisit).flatMap(l -> l.stream())
                .collect(Collectors.toList());
    }


    @Override
    protected List<ServiceVisit> getResourcesByDayRouteHeader(DayRouteHeader dayRouteHeader, DayRouteHeader prev) {
        // Only the header's own route and date are searched, tentative visits included.
        return calendar.getResourcesBySource(Route.class, dayRouteHeader.getRouteId(),
                dayRouteHeader.getDate(), dayRouteHeader.getDate(), TentativeFilter.include).stream()
                // We are only interested in virtual service visits
                .filter(v -> v.getCurrentOwner() == ServiceVisit.Origin.Rota)
                .collect(Collectors.toList());
    }

    @Override
    protected List<ServiceVisit> getResourcesByRoute(Route route,Route prev) {
        // For each assigned day from today, every visit on the route for that day is collected and
        // then reduced to rota-owned ones.
        return dayRouteService.getAssignedDaysByRoute(route.getId(),"",
                LocalDate.now()).stream()
                    // Get all visits on the route for each assigned day
                    .map(d -> calendar.getResourcesBySource(Route.class, route.getId(), d, d, TentativeFilter.include))
                    .flatMap(l -> l.stream())
                    // We are only interested in virtual service visits
                    .filter(v -> v.getCurrentOwner() == ServiceVisit.Origin.Rota)
                    .collect(Collectors.toList());
    }


    @Override
    protected List<ServiceVisit> getResourcesByCustomer(Customer customer) {
        // Uses the same expansion as the agreement case, with rota visits found through the
        // customer as source.
        return rota.getResourcesBySource(Customer.class, customer.getId())
                .stream().map(this::getResourcesByRotaVisit).flatMap(l -> l.stream())
                .collect(Collectors.toList());
    }

    @Override
    protected List<ServiceVisit> getResourcesByEmployee(Employee employee) {
        // Searches from today with no end date passed, so visits on any later day can be
        // revalidated.
        return calendar.getResourcesBySource(Employee.class, employee.getId(), LocalDate.now(), null, TentativeFilter.include)
                .stream()
                // Only virtual visits
                .filter(v -> v.getCurrentOwner() == ServiceVisit.Origin.Rota)
                .collect(Collectors.toList());
    }

    @Override
    protected ServiceVisit getResource(String resourceId, LocalDate date) {
        return calendar.getResource(resourceId, TentativeFilter.include);
    }

    @Override
    protected boolean accepts(ServiceVisit visit) {
        // Optional.of requires the day route header to be non-null. A visit is rejected only when
        // the header keeps its default employee and lists no changed route properties. If the
        // employee was swapped, or some route property changed, the visit is accepted. For
        // example, a default employee with an empty set gives true, which is negated to false.
        return visit.getCurrentOwner() == ServiceVisit.Origin.Rota &&
                // Confirmed or not all changes are propagated to a confirmed route
                    !Optional.of(dayRouteService.getDayRouteHeader(visit.getRouteId(), visit.getDate()))
                            .filter(DayRouteHeader::isAssignedEmployeeDefault)
                            .map(DayRouteHeader::getChangedRouteProperties)
                            .map(Set::isEmpty)
                            .orElse(false);
    }
}
