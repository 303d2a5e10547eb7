/*
 * Runs all rota-visit checks and works out which rota visits to re-check when a related resource
 * changes. The constructor registers seven validators and subscribes to the update streams of the
 * rota and of the agreement, route, customer and employee services. The personal-calendar overlap
 * check is added later, once the personal calendar appears. Each getResourcesBy method maps a
 * changed rota visit, personal visit, agreement, route, customer or employee to the rota visits it
 * affects, mostly through the rota's source index. Parent visits are rejected.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.AbstractValidator;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RotaVisitValidator extends AbstractValidator<RotaVisit> {

    /**
     * The rota is the lookup for rota visits by id and by source.
     */
    private Rota rota;
    private RouteCalendar routeCalendar;

    @Override
    protected List<RotaVisit> getResourcesByRotaVisit(RotaVisit visit) {
        // The changed visit is always included, followed by each visit a time-relation fulfillment
        // marks as a fulfiller.
        List<RotaVisit> visits = new LinkedList<>();
        visits.add(visit);
        for (TimeRelationFulfillment f : TimeRelationUtil.getTimeRelationFulfillments(visit)) {
            if (TimeRelationFulfillment.isFulfiller(f)) {
                visits.add(rota.getResource(f.getReferenceId()));
            }
        }
        return visits;
    }

    @Override
    protected List<RotaVisit> getResourcesByPersonalVisit(PersonalVisit visit) {
        List<RotaVisit> visits = new LinkedList<>();
        // Violations whose source is the personal visit are collected, after deleted ones are
        // pruned. Their "visit_id" property names rota visits tied to it, and missing ids or
        // unknown visits are dropped.
        List<Violation> violations = ResourceUtil.pruneDeleted(service.getResourcesBySource(AbstractResource.class, visit.getId()));
        if (violations != null) {
            visits.addAll(violations.stream()
                    .map(v -> v.getProperty("visit_id"))
                    .filter(Objects::nonNull)
                    .map(rota::getResource)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
        // The personal visit's route id names a customer or an employee, so all of that owner's
        // rota visits are added too. The list may contain duplicates.
        if (visit.isCustomer()) {
            visits.addAll(rota.getResourcesBySource(Customer.class, visit.getRouteId()));
        } else {
            visits.addAll(rota.getResourcesBySource(Employee.class, visit.getRouteId()));
        }
        return visits;
    }

    @Override
    protected List<RotaVisit> getResourcesByServiceAgreement(ServiceAgreement serviceAgreement) {
        return rota.getResourcesBySource(ServiceAgreement.class, serviceAgreement.getId());
    }

    @Override
    protected List<RotaVisit> getResourcesByRoute(Route route, Route prev) {
        // Only the current route's id is used; the previous version is not consulted.
        return rota.getResourcesBySource(Route.class, route.getId());
    }

    @Override
    protected List<RotaVisit> getResourcesByCustomer(Customer customer) {
        return rota.getResourcesBySource(Customer.class, customer.getId());
    }

    @Override
    protected List<RotaVisit> getResourcesByEmployee(Employee employee) {
        return rota.getResourcesBySource(Employee.class, employee.getId());
    }


    public RotaVisitValidator(ServiceAgreementService adminService, CustomerService customerService,
            EmployeeService employeeService, RouteCalendar routeCalendar, RouteService routeService,
            Rota rota, QualificationService qualificationService, ValidationService service,
            PropertyService propertyService) {
        super(service, propertyService);
        this.rota = rota;
        this.routeCalendar = routeCalendar;
        // Validators run against the same visit. The order here is the order they are registered.
        addValidator(new OutsideServiceAgreementHours(propertyService));
        addValidator(new TooFewAssignedEmployees(rota, this));
        addValidator(new BadEmployeeAssignment(routeService));
        addValidator(new NonPreferredGender(routeService, employeeService));
        addValidator(new MissingQualification(routeService, employeeService, qualificationService, propertyService));
        addValidator(new TimeRelationFulfilled(adminService, rota));
        addValidator(new DeliveryDaysValidator(propertyService, routeCalendar));
        // Each update stream feeds changes into the re-check logic, where the matching
        // getResourcesBy method picks the affected rota visits.
        addResoureStream(rota.resourceUpdated());
        addResoureStream(adminService.resourceUpdated());
        addResoureStream(routeService.resourceUpdated());
        addResoureStream(customerService.resourceUpdated());
        addResoureStream(employeeService.resourceUpdated());
    }

    /**
     * The personal calendar may not exist when this validator is built, so registration waits for
     * the callback on the calendar with the personal calendar id.
     */
    public void bindPersonalCalender(CalendarService calendarService) {
        calendarService.routeCalendarAdded(
                PersonalCalendar.getPersonalCalendarId(),
                (calendar) -> setupPersonalCalendar((PersonalCalendar) calendar)
        );
    }

    private void setupPersonalCalendar(PersonalCalendar personalCalendar) {
        // This validator serves as the storage for the personal-visit violations that the overlap
        // check writes.
        addValidator(new OverlapsCustomerCalendar(routeCalendar, personalCalendar, this));
        addResoureStream(personalCalendar.resourceUpdated());
    }

    @Override
    protected RotaVisit getResource(String resourceId, LocalDate date) {
        // Rota visits are looked up by id alone; the date is ignored.
        return rota.getResource(resourceId);
    }

    @Override
    protected boolean accepts(RotaVisit visit) {
        // Parent visits are rejected, as in the base rota-visit filter.
        return !RotaVisitFamilyUtil.isParent(visit);
    }

}
