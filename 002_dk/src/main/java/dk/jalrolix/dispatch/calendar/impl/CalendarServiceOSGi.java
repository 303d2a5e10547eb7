/*
 * Adapts CalendarServiceImpl to the ServerModule lifecycle. The bind methods store services in
 * this class's own fields, and activate() passes them all to the superclass activate, which builds
 * and registers the calendars. Every bind must come before activate, because a service that was
 * never bound is passed on as null. deactivate leaves the registry and all calendars in place.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;

public class CalendarServiceOSGi extends CalendarServiceImpl implements ServerModule {

    /**
     * These fields are separate from the superclass's private fields of the same name, and the
     * superclass copies are filled only when activate runs.
     */
    private ServiceAgreementService serviceAgreementService;

    private CustomerService customerService;

    private EmployeeService employeeService;

    private RotaService rotaService;

    private RouteService routeService;

    private DayRouteService dayRouteService;

    private PropertyService propertyService;

    private RouteCalendar routeCalendar;

    @Override
    public void activate() {
        // The arguments are reordered to match the superclass signature. Calling activate again
        // re-registers the calendars under their ids, replacing the earlier ones.
        super.activate(serviceAgreementService, customerService, employeeService, rotaService, routeService,
                dayRouteService, routeCalendar, propertyService);
    }

    /**
     * Does nothing, so calendars and listeners stay registered after deactivation.
     */
    @Override
    public void deactivate() {

    }

    /**
     * The bind methods are protected, so CalendarServiceLoader can call them because it sits in
     * the same package.
     */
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

    /**
     * The calendar bound here becomes the default one returned by getDefaultRouteCalendar.
     */
    protected void bindRouteCalendar(RouteCalendar routeCalendar) {
        this.routeCalendar = routeCalendar;
    }

    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }
}
