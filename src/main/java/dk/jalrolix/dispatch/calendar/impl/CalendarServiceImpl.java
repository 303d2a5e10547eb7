/*
 * Keeps a registry of route calendars keyed by id. Callers can look calendars up, list their ids,
 * authenticate against personal calendars, and be told when a calendar with a given id appears.
 * activate stores the collaborating services and then registers the default rota calendar, a
 * semi-mirrored calendar, a history calendar and a rota mirror calendar, in that order.
 * Registration and listener setup share the lock on the calendars map, so a listener is called
 * once for a calendar already present and again on each later add under its id.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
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
     * Maps each listener to the calendar id it waits for. Because the consumer is the key,
     * registering the same consumer again replaces its earlier id.
     */
    protected final Map<Consumer<RouteCalendar>, String> calendarAdded = new HashMap<>();
    /**
     * The TreeMap keeps ids in natural String order for getRouteCalenders and rejects null ids
     * with a NullPointerException.
     */
    protected final Map<String, RouteCalendar> calendars = new TreeMap<>();
    private CustomerService customerService;
    private RotaService rotaService;
    private RouteService routeService;
    private DayRouteService dayRouteService;
    private ServiceAgreementService serviceAgreementService;
    private RotaCalendar routeCalendar;

    public void activate(
            ServiceAgreementService serviceAgreementService,
            CustomerService customerService,
            EmployeeService employeeService,
            RotaService rotaService,
            RouteService routeService,
            DayRouteService dayRouteService,
            RotaCalendar routeCalendar,
            PropertyService propertyService) {
        this.serviceAgreementService = serviceAgreementService;
        this.customerService = customerService;
        this.rotaService = rotaService;
        this.routeService = routeService;
        this.dayRouteService = dayRouteService;
        this.routeCalendar = routeCalendar;
        setupCalendars();
    }

    private void setupCalendars() {
        // The default calendar goes in first. Since put replaces by id, a later calendar with the
        // same id would take its slot.
        addRouteCalendar(routeCalendar);
        RouteCalendar ra = new SemiMirroredCalendar(dayRouteService);
        addRouteCalendar(ra);
        HistoryCalendar hc = new HistoryCalendar();
        addRouteCalendar(hc);
        RouteCalendar rc = new RotaMirrorCalendarImpl(rotaService, customerService, serviceAgreementService, routeService, dayRouteService);
        addRouteCalendar(rc);

    }

    @Override
    public RouteCalendar getRouteCalendar(String calendarId) {
        return calendars.get(calendarId);
    }

    @Override
    public void authenticate(Employee employee, String calendarId, String userId, String password) {
        RouteCalendar calendar = getRouteCalendar(calendarId);
        // An unknown id gives null, which fails the instanceof test, so unknown and non-personal
        // calendars are skipped without error.
        if (calendar instanceof PersonalCalendar) {
            ((PersonalCalendar) calendar).authenticate(employee, userId, password);
        }
    }

    @Override
    public RotaCalendar getDefaultRouteCalendar() {
        return routeCalendar;
    }

    @Override
    public List<String> getRouteCalenders() {
        return new ArrayList<>(calendars.keySet());
    }

    @Override
    public void addRouteCalendar(RouteCalendar calendar) {
        synchronized (calendars) {
            calendars.put(calendar.getId(), calendar);
            // Listeners run on the adding thread while the lock is held, so a slow listener holds
            // up every other add and registration.
            calendarAdded.forEach((consumer, id) -> {
                if (id.equals(calendar.getId())) {
                    consumer.accept(calendar);
                }
            });
        }
    }

    @Override
    public void routeCalendarAdded(String calendarId, Consumer<RouteCalendar> consumer) {
        synchronized (calendars) {
            calendarAdded.put(consumer, calendarId);
            // Fires straight away if the calendar already exists. Holding the lock keeps an add
            // from landing between the put above and this check, so the listener is neither missed
            // nor called twice for one add.
            Optional.ofNullable(calendars.get(calendarId))
                    .ifPresent(consumer::accept);
        }
    }

}
