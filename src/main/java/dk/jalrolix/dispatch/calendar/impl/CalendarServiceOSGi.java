/*
 * Adapts the calendar registry to a module lifecycle. Services are injected one at a time through
 * the bind methods and held in this class's own fields, and are handed to the inherited activate
 * only when the module is activated. Every bind call must happen before activate, because a
 * service bound later is never passed on. An unbound service is passed as null. deactivate leaves
 * the registered calendars in place.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;

public class CalendarServiceOSGi extends CalendarServiceImpl implements ServerModule {

    /**
     * These private fields are separate from the superclass fields of the same names. They only
     * hold bindings until activate copies them across.
     */
    private ServiceAgreementService serviceAgreementService;
    private CustomerService customerService;
    private EmployeeService employeeService;
    private RotaService rotaService;
    private RouteService routeService;
    private DayRouteService dayRouteService;
    private PropertyService propertyService;
    private RotaCalendar routeCalendar;

    @Override
    public void activate() {
        // A second activate builds new mirror calendars and re-adds the default one, replacing
        // entries with equal ids and firing matching listeners again.
        super.activate(
                serviceAgreementService, customerService,
                employeeService, rotaService, routeService,
                dayRouteService, routeCalendar, propertyService);
    }

    @Override
    public void deactivate() {
    }

    protected void bindServiceAgreementService(ServiceAgreementService serviceAgreementService) {
        this.serviceAgreementService = serviceAgreementService;
    }

    protected void bindCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    protected void bindEmployeeService(EmployeeService employeeService) {
        this.employeeService = employeeService;
    }

    protected void bindRotaService(RotaService rotaService) {
        this.rotaService = rotaService;
    }

    protected void bindRouteService(RouteService routeService) {
        this.routeService = routeService;
    }

    protected void bindDayRouteService(DayRouteService dayRouteService) {
        this.dayRouteService = dayRouteService;
    }

    protected void bindRouteCalendar(RotaCalendar routeCalendar) {
        this.routeCalendar = routeCalendar;
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

}
