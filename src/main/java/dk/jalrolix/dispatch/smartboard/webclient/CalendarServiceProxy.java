/*
 * Gives the client a calendar service backed by a remote host, building each calendar as a proxy
 * on first request and reusing it per calendar id. getRouteCalendar picks the proxy kind from the
 * id: personal and shared ids are built only if the host's list from getRouteCalenders contains
 * them, rota-mirror ids listen to the default calendar's event stream, and any other id gets a
 * plain proxy that rebuilds its cached visits when the rota reports an updated visit. The online
 * flag from setOnline reaches every cached proxy and each one created later. authenticate posts
 * credentials and turns request or reply failures into OnlineException.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.gui.utils.ClientLogService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;
import dk.au.perpos.core.json.JSONTypeWrapper;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarServiceProxy implements CalendarService, WebClient {

    private final Logger log = Logger.getLogger(this.getClass().getName());
    private String host;
    private boolean online;
    private final ServiceAgreementService serviceAgreementService;
    private final CustomerService customerService;
    private RouteService routeService;
    /**
     * Proxies by calendar id, filled only inside getRouteCalendar and never emptied, so each id
     * keeps one proxy for the life of this object.
     */
    private final Map<String, AbstractRouteCalendarProxy> calendarCache = new HashMap<>();
    /**
     * Id read by getDefaultRouteCalendar and, through it, the source of events for every
     * rota-mirror calendar.
     */
    private String defaultCalendar = "main";
    private GeoDistanceServiceProxy geoService;
    private final DayRouteService dayRouteServiceProxy;
    private NoteServiceProxy noteServiceProxy;
    private ServiceVisitJSONUtil util;
    private Rota rota;
    private ClientLogService clientLogService;
    /**
     * Calendar ids from the host, kept after the first successful fetch; null until then, so a
     * failed fetch is tried again on the next call.
     */
    private List<String> calendars;

    public CalendarServiceProxy(String host,
                                ServiceAgreementService serviceAgreementService,
                                CustomerService customerService,
                                EmployeeService employeeService,
                                RouteService routeService,
                                DayRouteService dayRouteService,
                                GeoDistanceServiceProxy geoService,
                                Rota rota,
                                NoteServiceProxy noteServiceProxy) {
        this.host = host;
        this.serviceAgreementService = serviceAgreementService;
        this.customerService = customerService;
        this.routeService = routeService;
        this.geoService = geoService;
        this.noteServiceProxy = noteServiceProxy;
        this.rota = rota;
        this.dayRouteServiceProxy = dayRouteService;
        // One JSON helper is shared by every calendar proxy built here.
        this.util = new ServiceVisitJSONUtil(customerService, serviceAgreementService);
    }

    public void setClientLogService(ClientLogService clientLogService) {
        this.clientLogService = clientLogService;
    }

    @Override
    public RotaCalendar getDefaultRouteCalendar() {
        // Goes through the same cache as any other id, so the default calendar is created on the
        // first call and reused afterwards.
        return (RotaCalendar) getRouteCalendar(defaultCalendar);
    }

    @Override
    public synchronized RouteCalendar getRouteCalendar(String calendarId) {
        // HashMap.computeIfAbsent throws ConcurrentModificationException if its mapping function
        // adds another key, so the default calendar a mirror depends on is put into the cache here
        // first.
        if (RouteCalendar.isRotaMirrorCalendarId(calendarId) && !calendarCache.containsKey(calendarId)) {
            getDefaultRouteCalendar();
        }
        return calendarCache.computeIfAbsent(calendarId, (x) -> {
            AbstractRouteCalendarProxy proxy;
            if (PersonalCalendar.isPersonalCalendarId(calendarId) || PersonalCalendar.isSharedCalendarId(calendarId)) {
                // An unlisted personal or shared id yields null; computeIfAbsent then stores
                // nothing, so a later call checks again against the remembered list.
                if (!getRouteCalenders().contains(calendarId)) {
                    return null;
                }

                if (PersonalCalendar.isSharedCalendarId(calendarId)) {
                    // The requested shared id is not passed on: each shared proxy is built with
                    // the fixed id "shared".
                    proxy = new SharedVisitRoutePlanProxy("shared",
                            host,
                            util);
                } else {
                    // Personal calendars declare no source types and disable the proxy's cache.
                    proxy = new ServiceVisitServiceProxy(calendarId, "externals",
                            host,
                            geoService, rota,
                            noteServiceProxy,
                            serviceAgreementService,
                            routeService,
                            dayRouteServiceProxy,
                            util, customerService.resourceUpdated()) {

                        @Override
                        public List<Class<? extends AbstractResource>> getSourceTypes() {
                            return Arrays.asList();
                        }

                        @Override
                        protected boolean cacheEnabled() {
                            return false;
                        }
                    };
                }
            } else if (RouteCalendar.isRotaMirrorCalendarId(calendarId)) {
                // The mirror listens to the default calendar's event stream. Every visit refreshed
                // there is also cached and raised in the mirror. The default calendar is created
                // before computeIfAbsent runs, so this call only looks it up.
                ResourceEventStream<ServiceVisit> resourceStream = getDefaultRouteCalendar().resourceUpdated();
                proxy = new ServiceVisitServiceProxy(calendarId, "rotamirror",
                        host,
                        geoService, rota,
                        noteServiceProxy,
                        serviceAgreementService,
                        routeService,
                        dayRouteServiceProxy,
                        util, resourceStream, customerService.resourceUpdated()) {

                    @Override
                    public Class<? extends AbstractResource> getResourceType() {
                        // Mirror calendars report RepeatedServiceVisit as their resource type.
                        return RepeatedServiceVisit.class;
                    }
                };
            } else {
                var rcp = new ServiceVisitServiceProxy(calendarId,
                        host,
                        geoService, rota,
                        noteServiceProxy,
                        serviceAgreementService,
                        routeService,
                        dayRouteServiceProxy,
                        util, customerService.resourceUpdated());
                // Only plain calendars get the log service, and only the one set before the id was
                // first requested; a later setClientLogService call does not reach existing
                // proxies.
                rcp.setClientLogService(clientLogService);
                proxy = rcp;

                // Because the cache builds each id once, this handler is registered once per plain
                // calendar; it rebuilds that calendar's cached visits for the rota visit each
                // refresh event carries.
                AbstractRouteCalendarProxy refreshed = rcp;
                rota.resourceUpdated().addRefreshHandler((source, event) ->
                        refreshVisitCache(refreshed, event.getUpdated()));
            }
            // New proxies take the current online state, so a calendar created after setOnline
            // matches those already cached.
            proxy.setOnline(host, online);
            return proxy;
        });
    }

    /**
     * Returns the remembered list when present; otherwise fetches it, unwraps the
     * "dispatch#calendars" envelope and reads the "calendars" string array. A request or JSON
     * failure is logged and rethrown as RuntimeException with its reason, and nothing is
     * remembered.
     */
    public List<String> getRouteCalenders() {
        if (calendars != null) {
            return calendars;
        }
        String json = "";
        String reason;
        try {
            json = Client.getAuth(host + "/smartboard/calendars");
            JSONObject r = new JSONObject(json);
            JSONArray array = JSONTypeWrapper.unfold(r, "dispatch#calendars").getJSONArray("calendars");
            List<String> calendars = new LinkedList<>();
            for (int i = 0; i < array.length(); i++) {
                calendars.add(array.getString(i));
            }

            this.calendars = calendars;
            return calendars;

        } catch (ClientException e) {
            log.log(Level.WARNING, e.getMessage(), e);
            // The reason keeps the HTTP response code beside the message for the exception thrown
            // below.
            reason = e.getMessage() + "::" + e.getResponseCode();
        } catch (JSONException e) {
            log.log(Level.WARNING, "Error in JSON object" + e.getMessage() + ": [" + json + "]", e);
            reason = e.getMessage();
        }
        throw new RuntimeException("Calendars not available: " + reason);
    }

    @Override
    public void authenticate(Employee employee, String calendarId, String userId, String password) {
        try {
            log.info("loginUser");

            StringBuffer data = new StringBuffer();
            // Each name and value is URL-encoded as UTF-8; for user id "a b", password "x&y" and
            // calendar "main" the string is "?userid=a+b&password=x%26y&calendarid=main".
            data.append("?" + URLEncoder.encode("userid", "UTF-8") + "="
                    + URLEncoder.encode(userId, "UTF-8"));
            data.append("&");
            data.append(URLEncoder.encode("password", "UTF-8") + "="
                    + URLEncoder.encode(password, "UTF-8"));
            data.append("&");
            data.append(URLEncoder.encode("calendarid", "UTF-8") + "="
                    + URLEncoder.encode(calendarId, "UTF-8"));
            String result = Client.postAuth(host + "/smartboard/authenticate", data.toString());
            // The reply is parsed only to confirm it is a JSON object. A reply that is not JSON
            // is logged and thrown as an OnlineException, like a failed request.
            new JSONObject(result);
        } catch (ClientException e) {
            log.log(Level.WARNING, "Error in loginUser", e);
            throw new OnlineException(e);
        } catch (JSONException e) {
            log.log(Level.WARNING, "Error in loginUser", e);
            throw new OnlineException("Authentication failed: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            // This exception is only logged, so the method returns normally without having posted
            // anything.
            log.log(Level.WARNING, "Error in loginUser", e);
        }
    }

    /**
     * Finds the dates on which this calendar already caches visits made from the updated rota
     * visit, looking under the rota visit's id, its service agreement and its customer, then
     * rebuilds one visit per date and caches and raises them together. Days with no such cached
     * visit are not touched. Example: rota visit R1 cached under R1 on Monday and under its
     * agreement on Monday and Wednesday gives dates Monday, Monday, Wednesday and three rebuilt
     * visits.
     */
    private void refreshVisitCache(AbstractRouteCalendarProxy proxy, RotaVisit rv) {
        List<LocalDate> dates = getKnownDates(proxy, rv.getId(), RotaVisit.class, rv.getId());
        if (rv.getServiceAgreementId() != null) {
            dates.addAll(getKnownDates(proxy, rv.getId(), ServiceAgreement.class, rv.getServiceAgreementId()));
        }
        if (rv.getCustomerId() != null) {
            dates.addAll(getKnownDates(proxy, rv.getId(), Customer.class, rv.getCustomerId()));
        }
        RotaVisitFamilyUtil familyUtil = new RotaVisitFamilyUtil(rota);
        RepeatedServiceVisit v = RepeatedServiceVisit.createRepeatedVisit(rv);
        proxy.cacheAndRaiseBySource(dates.stream()
                .map(d -> v.getServiceVisit(d, serviceAgreementService, routeService,
                        getDefaultRouteCalendar(), familyUtil, dayRouteServiceProxy))
                .toList());
    }

    /**
     * Reads the trunk-branch visits cached under sourceId, keeps those currently owned by the rota
     * whose origin id is visitId, and returns one date per kept visit, so dates can repeat.
     */
    private List<LocalDate> getKnownDates(AbstractRouteCalendarProxy proxy,
                                          String visitId,
                                          Class<? extends AbstractResource> sourceType,
                                          String sourceId) {
        List<ServiceVisit> cached = proxy.getCachedResourcesBySource(sourceId, ResourceBranchFilter.trunk);
        return cached.stream()
                .filter(v -> v.getCurrentOwner() == ServiceVisit.Origin.Rota)
                .filter(v -> Objects.equals(v.getOriginId(), visitId))
                .map(v -> v.when().getLocalDate())
                .collect(Collectors.toList());
    }

    @Override
    public void setOnline(String host, boolean online) {
        this.online = online;
        calendarCache.values().forEach(c -> c.setOnline(host, online));
    }

    @Override
    public void deactivate() {
        calendarCache.values().forEach(c -> c.deactivate());
    }

    public void addRouteCalendar(RouteCalendar calendar) {
        throw new OnlineException("Not implemented");
    }

    public void routeCalendarAdded(String calendarId, Consumer<RouteCalendar> consumer) {
        throw new OnlineException("Not implemented");
    }
}
