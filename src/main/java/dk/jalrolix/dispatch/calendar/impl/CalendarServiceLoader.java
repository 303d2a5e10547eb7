/*
 * Builds a CalendarServiceOSGi without a container by passing each given service to its bind
 * method and returning the instance. activate is not called here, so the returned service holds no
 * calendars yet. Until it is activated, getRouteCalendar returns null and getRouteCalenders is
 * empty.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;

public class CalendarServiceLoader {

    public static CalendarService load(
            CustomerService customerService,
            EmployeeService employeeService,
            ServiceAgreementService serviceAgreementService,
            PropertyService propertyService,
            RotaService rotaService,
            RouteService routeService,
            DayRouteService dayRouteService,
            RotaCalendar routeCalendarService) {
        CalendarServiceOSGi s = new CalendarServiceOSGi();
        s.bindCustomerService(customerService);
        s.bindEmployeeService(employeeService);
        s.bindServiceAgreementService(serviceAgreementService);
        s.bindPropertyService(propertyService);
        s.bindRotaService(rotaService);
        s.bindRouteService(routeService);
        s.bindDayRouteService(dayRouteService);
        s.bindRouteCalendar(routeCalendarService);
        return s;
    }
}
