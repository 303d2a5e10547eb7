/*
 * Client-side proxy for the service visits of one calendar, built on the route calendar proxy.
 * Visits are cached per source and date, and a repeated visit is expanded into one concrete visit
 * for each date already cached, using the agreement, route, day route and rota helpers held here.
 * Responses may carry extra JSON sections for geo distances, violations and notes. These are
 * parsed and forwarded to the geo distance, validation and note proxies when those are present.
 * The validation proxy is set after construction through setValidationProxy, and violation
 * sections are skipped until then.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DefaultDayRoute;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.webservices.utils.GeoDistanceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.NoteJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ViolationJSONUtil;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceVisitServiceProxy extends AbstractRouteCalendarProxy implements RotaCalendar
{
    /**
     * Calendar id handed back by getId.
     */
    private String calendar;
    private ViolationJSONUtil violationUtil;
    private GeoDistanceJSONUtil geoDistanceUtil;
    private NoteJSONUtil noteJSONUtil;
    /**
     * Built from the rota, and passed to repeated visits when they produce a concrete visit for a
     * date.
     */
    protected RotaVisitFamilyUtil rotaVisitfamilyUtil;
    private RouteService routeService;
    private ServiceAgreementService serviceAgreementService;
    /**
     * Stays null until setValidationProxy is called; while null, violation sections in responses
     * are ignored.
     */
    private ValidationServiceProxy validationProxy;
    /**
     * When null, geo distance sections in responses are ignored.
     */
    private GeoDistanceServiceProxy geoProxy;
    private DayRouteService dayRouteService;
    private NoteServiceProxy noteServiceProxy;

    public ServiceVisitServiceProxy(String calendar, String host,
            GeoDistanceServiceProxy geoProxy,
            Rota rota,
            NoteServiceProxy noteServiceProxy,
            ServiceAgreementService serviceAgreementService,
            RouteService routeService,
            DayRouteService dayRouteService, ServiceVisitJSONUtil util,
            ResourceEventStream<Customer> customerStream)
    {
        // Same as the next constructor, with the domain fixed to "resources".
        this(calendar, "resources", host, geoProxy, rota, noteServiceProxy, serviceAgreementService, routeService,
                dayRouteService, util, customerStream);
    }

    public ServiceVisitServiceProxy(String calendar, String domain, String host,
            GeoDistanceServiceProxy geoProxy,
            Rota rota,
            NoteServiceProxy noteServiceProxy,
            ServiceAgreementService serviceAgreementService,
            RouteService routeService,
            DayRouteService dayRouteService, ServiceVisitJSONUtil util,
            ResourceEventStream<Customer> customerStream)
    {
        super(host, domain, (ResourceJSONUtil) util);
        this.calendar = calendar;
        this.geoProxy = geoProxy;
        this.routeService = routeService;
        this.serviceAgreementService = serviceAgreementService;
        this.dayRouteService = dayRouteService;
        this.noteServiceProxy = noteServiceProxy;
        // The rota must also implement ResourceBySourceProvider, or this cast throws
        // ClassCastException.
        this.rotaVisitfamilyUtil = new RotaVisitFamilyUtil((ResourceBySourceProvider) rota);

        // Each of the three piggyback parsers is switched to parallel parsing right after it is
        // built.
        this.violationUtil = new ViolationJSONUtil();
        violationUtil.parseInParallel(true);

        this.geoDistanceUtil = new GeoDistanceJSONUtil();
        geoDistanceUtil.parseInParallel(true);

        this.noteJSONUtil = new NoteJSONUtil();
        noteJSONUtil.parseInParallel(true);

        // Agreement and customer update streams are registered as sources, matching the two types
        // returned by getSourceTypes.
        addSourceStreams(serviceAgreementService.resourceUpdated());
        addSourceStreams(customerStream);
    }
    
    public ServiceVisitServiceProxy(String calendarId,
                                    String domain,
                                    String host,
                                    GeoDistanceServiceProxy geoService,
                                    Rota rota,
                                    NoteServiceProxy noteServiceProxy,
                                    ServiceAgreementService serviceAgreementService,
                                    RouteService routeService,
                                    DayRouteService dayRouteService,
                                    ServiceVisitJSONUtil util,
                                    ResourceEventStream<ServiceVisit> resourceStream,
                                    ResourceEventStream<Customer> customerStream)
    {
        this(calendarId, domain, host, geoService, rota, noteServiceProxy, serviceAgreementService, routeService,
                dayRouteService, util,customerStream);
        
        // Every visit published on the given stream is also cached and raised here.
        resourceStream.addRefreshHandler((source, e) ->
        {
            cacheAndRaise(e.getUpdated());
        });
    }

    public void setValidationProxy(ValidationServiceProxy validationProxy)
    {
        this.validationProxy = validationProxy;
    }

    @Override
    protected Optional<String> getResourceBySourceGroupFilter(Class<? extends AbstractResource> sourceType,
            String sourceId, LocalDate from, LocalDate to,
            ResourceBranchFilter branch)
    {
        // Only a request for the Route source with id "unplanned", made while resource groups are
        // set, gets a filter; for groups a and b it is "resourcegroups=a,b". Any other request
        // gets no filter.
        if (!resourceGroups.isEmpty() && sourceType.equals(Route.class) && sourceId.equals("unplanned"))
        {
            return Optional.of("resourcegroups=" + String.join(",", resourceGroups));
        }
        else
            return Optional.empty();
    }

    @Override
    protected boolean cacheBySources(ServiceVisit current, ServiceVisit r, ResourceBranchFilter branchFilter)
    {
        // A visit that came from the rota is indexed under its rota visit id while the rota still
        // owns it. Once another owner has taken over, that index entry is cleared so the rota id
        // no longer points to it. The superclass caching then runs for every visit.
        if (r.getOrigin() == ServiceVisit.Origin.Rota)
        {
            if (r.getCurrentOwner() == ServiceVisit.Origin.Rota)
            {
                cacheResourcBySourceId(r.getOriginId(), r.getDate(), r, branchFilter, false);
            }
            else
            {
                clearResourcBySourceId(r.getId(), r.getOriginId(), r.getDate(), branchFilter);
            }
        }

        return super.cacheBySources(current, r, branchFilter);

    }

    @Override
    protected boolean isBefore(ServiceVisit thanThis, ServiceVisit isNewer)
    {
        // The helper gets isNewer first and thanThis second, the reverse of this method's
        // parameter order.
        return ServiceVisitUtil.isBeforeAccountForCurrentOwner(isNewer, thanThis);
    }

    @Override
    protected boolean cacheResourcBySourceId(LocalDate date, ServiceVisit r,
            Map<LocalDate, List<ServiceVisit>> branch, boolean force)
    {
        boolean updated = false;

        // A null visit passes on to the superclass; a non-null object of another type is skipped
        // and false is returned.
        if (r == null || getResourceType().isInstance(r))
        {
            // For a repeated visit the date argument is unused; with an empty branch map nothing
            // is cached and false is returned.
            if (r instanceof RepeatedServiceVisit)
            {
                final RepeatedServiceVisit rv = (RepeatedServiceVisit) r;

                // Cache the repeated visit for every date already in the branch
                for (LocalDate d : branch.keySet())
                {
                    ServiceVisit v = rv.getServiceVisit(d, serviceAgreementService, routeService, this, rotaVisitfamilyUtil,
                            dayRouteService);
                    
                    // The OR keeps updated true if caching changed any one of the dates.
                    updated |= super.cacheResourcBySourceId(d, v, branch, force);
                }
            }
            else
            {
                updated = super.cacheResourcBySourceId(date, r, branch, force);
            }
        }

        return updated;
    }

    @Override
    protected void handledPiggyInfo(JSONObject json, List<ServiceVisit> resources)
    {
        try
        {
            // The sections are handled in this order. An exception in one skips the rest, and it
            // is only printed, so the caller never sees it.
            updateGeoDistances(json);
            updateViolationsForDayRouteFromJson(json, resources);
            updateNotes(json, resources);
            
        } catch (JSONException | ParseException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public DayRoute getDayRoute(String id, LocalDate date,
            ResourceBranchFilter includeTentative)
    {
        // Without a day route header the result is null and no visits are fetched.
        DayRouteHeader drh = dayRouteService.getDayRouteHeader(id, date);

        if (drh != null)
        {
            // Passing the same date as start and end limits the visits to that one day on the
            // route.
            List<ServiceVisit> visits = getResourcesBySource(Route.class, id, date, date, includeTentative);
            return new DefaultDayRoute(drh, visits);
        }
        else
        {
            return null;
        }
    }

    /** GEO DISTANCES ***/
    private List<GeoDistance> getGeoDistances(JSONObject json) throws JSONException, ParseException
    {
        // A response without a geodistances section yields an empty list.
        if (json.has("geodistances"))
        {
            JSONObject distances = json.getJSONObject("geodistances");
            return geoDistanceUtil.getResourcesFromJSON(distances);
        }
        else
            return Collections.emptyList();
    }

    private void updateGeoDistances(JSONObject json) throws JSONException, ParseException
    {
        // Nothing is parsed when no geo proxy was given.
        if (geoProxy != null)
            getGeoDistances(json).forEach(geoProxy::cacheAndRaise);
    }

    /** Violations ***/
    private void updateViolationsForDayRouteFromJson(JSONObject r, List<ServiceVisit> resources)
            throws JSONException, ParseException
    {
        if (r.has("violations") && validationProxy != null)
        {
            // Visits keyed by id; Collectors.toMap throws IllegalStateException if two visits
            // share an id.
            Map<String,ServiceVisit> visitMap = resources.stream().collect(Collectors.toMap(ServiceVisit::getId, Function.identity()));

            JSONObject violations = r.getJSONObject("violations");
            
            List<Violation> list = violationUtil.getResourcesFromJSON(violations);
            for (Violation v : list)
            {
                // The resource named by each violation is marked on trunk for the violation's date
                // before any violation is cached.
                this.validationProxy.markResource(v.getType(), v.getOriginReferenceId(), v.getDate(),
                        ResourceBranchFilter.trunk);
                //visits with a violation are already marked
                visitMap.remove(v.getOriginReferenceId());
            }
            // Violations are cached and raised only after all of them have been marked.
            list.forEach(this.validationProxy::cacheAndRaise);
                        
            //mark the remaining visits, which have no violations
            visitMap.values().forEach(v -> {
                // A calendar-owned visit is marked only as a service visit. Any other visit is
                // also marked as its rota visit, both on the visit's date and on the anchor date
                // taken from the visit properties.
                if(v.getCurrentOwner() == ServiceVisit.Origin.Calendar)
                {
                    this.validationProxy.markResource(ServiceVisit.class, v.getId(), v.getDate(),
                        ResourceBranchFilter.trunk);
                }
                else
                {
                    this.validationProxy.markResource(ServiceVisit.class, v.getId(), v.getDate(),
                            ResourceBranchFilter.trunk);                
                    this.validationProxy.markResource(RotaVisit.class, v.getOriginId(), v.getDate(),
                            ResourceBranchFilter.trunk);
                    this.validationProxy.markResource(RotaVisit.class, v.getOriginId(), 
                            RotaVisitFactory.getAnchorDate(v.getProperties()),
                            ResourceBranchFilter.trunk);                
                }
            });
        }
    }
    
    private void updateNotes(JSONObject json, List<ServiceVisit> resources) throws JSONException, ParseException
    {
        // Notes are handled only when the response has a notes section and a note proxy was given.
        if (json.has("notes") && noteServiceProxy != null)
        {
            // Customer ids of the visits in this response, used to find customers that got no
            // notes.
            Set<String> customers = resources.stream().map(ServiceVisit::getCustomerId).collect(Collectors.toSet());
            JSONObject distances = json.getJSONObject("notes");
            List<Note> notes = noteJSONUtil.getResourcesFromJSON(distances);
             
            for(Note n : notes)
            {
                // Each note's customer is recorded as fetched as of today, and the note's date is
                // marked on the trunk or tentative branch depending on its version.
                noteServiceProxy.markFetchedSince(Customer.class, n.getResourceId(), LocalDate.now());
                noteServiceProxy.markResource(Customer.class, n.getResourceId(), n.getDate(), 
                        TentativeFilter.getBranch(n.getVersion().isTentative()));
                
                customers.remove(n.getResourceId()); 
            }            
                    
            // Notes are cached and raised after all marks are set.
            notes.forEach(noteServiceProxy::cacheAndRaise);

            // Customers of these visits that had no note are also recorded as fetched as of today.
            customers.forEach(customerId -> noteServiceProxy.markFetchedSince(Customer.class, customerId, LocalDate.now()));
        }
    }

    public String getId()
    {
        return this.calendar;
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes()
    {
        // Agreements and customers are the two source types, matching the streams registered in
        // the constructor.
        return Arrays.asList(ServiceAgreement.class, Customer.class);
    }
}
