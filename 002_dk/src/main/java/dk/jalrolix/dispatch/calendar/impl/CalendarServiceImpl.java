/*
 * Keeps a registry of route calendars keyed by calendar id and tells listeners when a calendar
 * with the id they wait for is registered. activate stores the services it needs and then
 * registers four calendars: the supplied default one and three built here from those services.
 * addRouteCalendar and routeCalendarAdded both lock the calendars map. Under that lock each
 * listener sees a given add exactly once, whichever of the two calls runs first.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

public class CalendarServiceImpl implements CalendarService {

    /**
     * Each consumer maps to the one calendar id it waits for, so registering the same consumer
     * again replaces the id it waited for.
     */
    protected final Map<Consumer<RouteCalendar>, String> calendarAdded = new HashMap<>();
    /**
     * The TreeMap keeps ids sorted for getRouteCalenders, and a calendar added under an existing
     * id replaces the earlier one.
     */
    protected final Map<String, RouteCalendar> calendars = new TreeMap<>();
    private CustomerService customerService;
    private RotaService rotaService;
    private RouteService routeService;
    private DayRouteService dayRouteService;
    private ServiceAgreementService serviceAgreementService;

    /**
     * Registered first in setupCalendars and returned as is by getDefaultRouteCalendar.
     */
    private RouteCalendar routeCalendar;

    public void activate(
            ServiceAgreementService serviceAgreementService,
            CustomerService customerService,
            EmployeeService employeeService,
            RotaService rotaService,
            RouteService routeService,
            DayRouteService dayRouteService,
            RouteCalendar routeCalendar,
            PropertyService propertyService) {

        this.serviceAgreementService = serviceAgreementService;
        this.customerService = customerService;
        this.rotaService = rotaService;
        this.routeService = routeService;
        this.dayRouteService = dayRouteService;
        this.routeCalendar = routeCalendar;

        // Runs last because the calendars built in setupCalendars take the services stored above.
        setupCalendars();
    }

    /**
     * If two of these calendars report the same id, the later one replaces the earlier one in the
     * registry. Listeners already waiting on an id are called as each calendar is added.
     */
    private void setupCalendars() {
        addRouteCalendar(routeCalendar);

        RouteCalendar ra = new SemiMirroredCalendar(dayRouteService);
        addRouteCalendar(ra);

        HistoryCalendar hc = new HistoryCalendar();
        addRouteCalendar(hc);

        RouteCalendar rc = new RotaMirrorCalendarImpl(rotaService, customerService, serviceAgreementService, routeService, dayRouteService);
        addRouteCalendar(rc);

    }

    /**
     * Returns the named calendar
     * @param calendarId name of calendar e.g., dispatcher
     */
    @Override
    public RouteCalendar getRouteCalendar(String calendarId) {
        // Returns null when no calendar has that id.
        return calendars.get(calendarId);
    }

    @Override
    public void authenticate(Employee employee, String calendarId, String userId, String password) {
        RouteCalendar calendar = getRouteCalendar(calendarId);
        // An unknown id gives null, which fails instanceof, so credentials for a missing or
        // non-personal calendar are ignored without error.
        if (calendar instanceof PersonalCalendar) {
            ((PersonalCalendar) calendar).authenticate(employee, userId, password);
        }
    }


    /**
     * Return the default route calendar
     */
    @Override
    public RouteCalendar getDefaultRouteCalendar() {
        return routeCalendar;
    }

    /**
     * Returns all route calendars registered
     */
    @Override
    public List<String> getRouteCalenders() {
        // Returns a copy in sorted id order, so callers cannot change the registry through it.
        return new ArrayList<>(calendars.keySet());
    }

    /**
     * Add a new route calendar
     * @param calendar to be added
     */
    @Override
    public void addRouteCalendar(RouteCalendar calendar) {
        synchronized (calendars) {
            calendars.put(calendar.getId(), calendar);
            // Consumers stay registered after being called, so each later add under the same id
            // calls them again. They run while the lock is held.
            calendarAdded.forEach((c, id) -> {
                if (id.equals(calendar.getId())) {
                    c.accept(calendar);
                }
            });
        }
    }
    
    @Override
    public void routeCalendarAdded(String calendarId, Consumer<RouteCalendar> consumer) {
        synchronized (calendars) {
            calendarAdded.put(consumer, calendarId);
            // A calendar that is already registered is passed to the consumer at once, and later
            // adds reach it through addRouteCalendar.
            Optional.ofNullable(calendars.get(calendarId)).ifPresent(consumer::accept);
        }
    }


}
