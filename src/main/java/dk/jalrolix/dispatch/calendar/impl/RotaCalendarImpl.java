/*
 * Serves service visits by combining those stored in the calendar with virtual visits expanded
 * from rota visits, which are repeating visits read from the rota service. Reads by rota visit,
 * service agreement, customer or route load the stored history, then pass through
 * mergeServiceVisits. That step inserts one occurrence per rota date unless the route's day is
 * locked to the calendar, and reconciles stored reset-to-origin visits with those occurrences.
 * Moves and creates of rota-derived visits record the rota route as "originRoute" and use composed
 * ids. activate must run before any other call, since storage, services, utilities and rules are
 * set there.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.RepeatedVisitUtil;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.rules.LockedDayRouteEventRule;
import dk.jalrolix.dispatch.calendar.rules.ResetBookedByPreUpdateRule;
import dk.jalrolix.dispatch.calendar.rules.RotaVisitUpdateEventRule;
import dk.jalrolix.dispatch.calendar.rules.RouteFamilyRule;
import dk.jalrolix.dispatch.calendar.rules.ServiceAgreementReplacementRule;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.calendar.rules.TimeRelationServiceVisitCleanupEventRule;
import dk.jalrolix.dispatch.calendar.rules.UpdateExistingParentVisitsEventRule;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderCommandUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DefaultDayRoute;
import dk.jalrolix.dispatch.dayroute.LockedRouteUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Stored visits come from the inherited storage. Rota-derived visits are computed on each read
 * from the rota service and are not stored unless moved or created through this class.
 */
public class RotaCalendarImpl extends ServiceVisitServiceImpl implements RotaCalendar {

    /**
     * Set in activate to the default calendar id and returned by getId.
     */
    private String id;
    /**
     * The Rota service passed to activate, used to look up rota visits by id, by source and by
     * history, and for its current version.
     */
    private ResourceBySourceProvider<RotaVisit> rota;
    private RepeatedVisitUtil repeatedVisitUtil;
    private RotaVisitFamilyUtil rotaFamilyUtil;
    private LockedRouteUtil routeUtil;

    /**
     * Read on each use, so configuration changes apply without reactivation; the two defaults are
     * true and false.
     */
    private PropertySetValue<Boolean> correctServiceVisitByRotaVisit;
    private PropertySetValue<Boolean> ignoreServiceVisitVersionOnUpdate;

    public RotaCalendarImpl() {

        // Registered at construction; the remaining event rules are added in activate after the
        // dependencies they need exist.
        addResourceEventRule(new TimeRelationServiceVisitCleanupEventRule(this));
    }

    
    /**
     * Must be called once before use, because every field except the cleanup rule is null until
     * here. The super call comes first so that storage and the inherited services are set before
     * the rules below capture them.
     */
    public void activate(ResourcesStorageInterface<ServiceVisit> storage,
                         RouteService routeService,
                         DayRouteService dayRouteService,
                         ServiceAgreementService serviceAgreementService,
                         CustomerService customerService,
                         Rota rotaService,
                         PropertyService propertyService,
                         CancellationService cancellationService) {

        super.activate(storage, propertyService, routeService, dayRouteService, serviceAgreementService, customerService, cancellationService);
        this.id = RouteCalendar.getDefaultCalendarId();
        this.repeatedVisitUtil = new RepeatedVisitUtil();
        this.routeUtil = new LockedRouteUtil(propertyService);

        // When true (the default), reads by rota visit take the stored visit history instead of
        // only current resources.
        this.correctServiceVisitByRotaVisit = PropertySetValueMonitor.getBooleanValueMonitor(
                propertyService,
                "serverconfiguration",
                "dk.jalrolix.dispatch.calendar.correctServiceVisitByRotaVisit",
                Boolean.valueOf(true) );

        // When true, rota-visit moves apply against the stored calendar copy's version instead of
        // the caller's; the default is false.
        this.ignoreServiceVisitVersionOnUpdate = PropertySetValueMonitor.getBooleanValueMonitor(
                propertyService,
                "serverconfiguration",
                "dk.jalrolix.dispatch.calendar.ignoreServiceVisitVersionOnUpdate",
                Boolean.valueOf(false) );


        this.rota = rotaService;

        // Built after rota is assigned, since it takes the rota provider.
        this.rotaFamilyUtil = new RotaVisitFamilyUtil(rota);

        PreResourceUpdateRule<ServiceVisit> resetBookedByRule = new ResetBookedByPreUpdateRule();

        addPreUpdateRule(resetBookedByRule);

        LockedDayRouteEventRule lockedDayRouteEventRule = new LockedDayRouteEventRule(this, serviceAgreementService, storage);
        // Gets this class's lookup of a rota visit's current and future stored visits, plus the
        // inherited transaction method, to update existing visits when a rota visit changes.
        RotaVisitUpdateEventRule rotaVisitHandler = new RotaVisitUpdateEventRule(this, this::getServiceVisitsByRotaVisit, this::doTranaction );
        ServiceAgreementReplacementRule serviceAgreementReplacementRule
                = new ServiceAgreementReplacementRule(this, rotaService, serviceAgreementService, propertyService);

        UpdateExistingParentVisitsEventRule updateExistingParentVisitsEventRule
                = new UpdateExistingParentVisitsEventRule(this, rotaService, propertyService);

        RouteFamilyRule routeFamilyRule = new RouteFamilyRule(propertyService, routeService, dayRouteService, this, rotaService);

        SlaveVisitRule slaveVisitRule = new SlaveVisitRule(this, rotaService);

        // Event rules are added in this order, after the cleanup rule from the constructor.
        addResourceEventRule(routeFamilyRule);
        addResourceEventRule(slaveVisitRule);
        addResourceEventRule(lockedDayRouteEventRule);
        addResourceEventRule(rotaVisitHandler);
        addResourceEventRule(serviceAgreementReplacementRule);
        addResourceEventRule(updateExistingParentVisitsEventRule);
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The later of the two modification times wins, so a change in either source counts as a new
     * calendar version. When the times are equal, before is false and the rota's version is
     * returned.
     */
    @Override
    public Version getCurrentVersion() {
        Version rV = rota.getCurrentVersion();
        Version sV = super.getCurrentVersion();

        return rV.getModified().before(sV.getModified()) ?
                sV : rV;
    }

    /**
     * Requires rotaVisitId to resolve to a rota visit. Stored visits are read through the rota
     * visit's service agreement, or through its customer when it has none, then narrowed to those
     * it produced. Its own occurrences are merged in before the branch filter is applied.
     */
    private List<ServiceVisit> getVisitsByRotaVisit(String rotaVisitId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {

        RotaVisit rv = rota.getResource(rotaVisitId);

        List<ServiceVisit> allVisits;
        if(rv.getServiceAgreementId() == null) {
            allVisits = correctServiceVisitByRotaVisit.getValue() ?
                    this.storage.getResourceHistoryBySource(Customer.class, rv.getCustomerId(), from, to, branch) :
                    this.storage.getResourcesBySource(Customer.class, rv.getCustomerId(), from, to, branch);
        } else {
            allVisits = correctServiceVisitByRotaVisit.getValue() ?
                    this.storage.getResourceHistoryBySource(ServiceAgreement.class, rv.getServiceAgreementId(), from, to, branch) :
                    this.storage.getResourcesBySource(ServiceAgreement.class, rv.getServiceAgreementId(), from, to, branch);
        }


        // Keeps only visits whose origin is Rota and whose originId is this rota visit's id,
        // dropping calendar visits of the same customer or agreement.
        List<ServiceVisit> orderedVisits = allVisits.stream()
                .filter(v -> v.getOrigin() == ServiceVisit.Origin.Rota)
                .filter(v -> v.getOriginId().equals(rv.getId()))
                .collect(Collectors.toList());

        // With an open end date no occurrences are expanded, because mergeServiceVisits walks
        // dates up to to.
        List<RotaVisit>  rotaVisits = to != null ?
                Arrays.asList(rv) :
                List.of();

        List<ServiceVisit> exsistingVisits =  mergeServiceVisits(orderedVisits, rotaVisits, from, to, branch);

        // Filters are checked in order: newest version first, then include deleted; otherwise
        // deleted visits are pruned.
        if(branch.getIncludeNewestVersion()) {
            return filterNewestVersion(exsistingVisits, from, to);
        } else if(branch.getIncludeDeleted()) {
            return filterDeleted(exsistingVisits, from, to);
        } else {
            return ResourceUtil.pruneDeleted(exsistingVisits);
        }
    }

    /**
     * Returns the stored visits this rota visit produced from today onward, with an open end,
     * tentative visits included and deleted ones pruned. No virtual occurrences are added, so only
     * visits that were actually stored come back. RotaVisitUpdateEventRule uses it to find visits
     * to update.
     */
    private List<ServiceVisit> getServiceVisitsByRotaVisit(RotaVisit rv) {

        List<ServiceVisit> exsistingVisits;
        if (rv.getServiceAgreementId() == null) {
            exsistingVisits = ResourceUtil.pruneDeleted(this.storage.getResourcesBySource(
                    Customer.class, rv.getCustomerId(), LocalDate.now(), null,
                    TentativeFilter.include));
        } else {
            exsistingVisits =
                    ResourceUtil.pruneDeleted(this.storage.getResourcesBySource(ServiceAgreement.class, rv.getServiceAgreementId(),
                    LocalDate.now(), null, TentativeFilter.include));
        }

        return exsistingVisits.stream()
                .filter(v -> v.getOrigin() == ServiceVisit.Origin.Rota)
                .filter(v -> v.getOriginId().equals(rv.getId()))
                .collect(Collectors.toList());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId,
                                                   LocalDate from, LocalDate to, ResourceBranchFilter branch) {

        // A RotaVisit source is resolved here; every other source type goes to the inherited
        // lookup.
        if (sourceType.equals(RotaVisit.class)) {
            return getVisitsByRotaVisit(sourceId, from, to, branch);
        } else {
            return super.getResourcesBySource(sourceType, sourceId, from, to, branch);
        }
    }

    @Override
    protected void moveVisit(String visitId, String toRoute, WhenDate newTime, Map<String, String> propertyUpdate,
                             VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {

        // The lookup within the transaction supplies both the visit and the modifier the move must
        // use.
        ResourceUpdate<ServiceVisit> prevUpdate = getResource(visitId, modifier, transaction);
        ServiceVisit existingVisit = prevUpdate.getResource();
        VersionModifier myModifier = prevUpdate.getVersionModifier();

        if (existingVisit == null) {
            throw new VersionException("Visit not found: " + visitId);
        }

        // A repeated visit is resolved to its single occurrence on the target date. A deleted
        // result means the rota has no instance that day, which raises a VersionException instead
        // of moving.
        if (existingVisit instanceof RepeatedServiceVisit) {
            existingVisit = ((RepeatedServiceVisit) existingVisit).getServiceVisit(newTime.getLocalDate(),
                    this.serviceAgreementService, this.routeService, this, this.rotaFamilyUtil);
            if (existingVisit.isDeleted()) {
                throw new VersionException("RepeatedVisit has no instances on the selected date: " + visitId);
            }
        }


        // Only Calendar and Rota origins are handled here; a visit of any other origin passes
        // through with no move.
        switch (existingVisit.getOrigin()) {
            case Calendar:
                moveVisit(existingVisit, toRoute, newTime, propertyUpdate, myModifier, transaction);
                break;
            case Rota:
                moveRotaVisit(existingVisit, toRoute, newTime, propertyUpdate, myModifier, transaction);
                break;
        }
    }

    /**
     * propertyUpdate must be mutable, because "originRoute" may be added to it before the
     * inherited move runs.
     */
    private void moveRotaVisit(ServiceVisit existingVisit,
                               String toRoute,
                               WhenDate newTime,
                               Map<String, String> propertyUpdate,
                               VersionModifier modifier,
                               ResourceTransaction<ServiceVisit> transaction) {

        // The stored copy, if one exists, replaces the visit, and a modifier is derived from its
        // version. A visit never stored keeps the passed visit and modifier.
        if(ignoreServiceVisitVersionOnUpdate.get()) {

            ServiceVisit inCalender = super.getResource(existingVisit.getId(), TentativeFilter.include);

            if(inCalender != null) {
                existingVisit = inCalender;
                modifier = this.getVersionModifierFactory().getVersionModifier(inCalender, modifier);
            }
        }

        // While the rota still owns the visit, its current route is kept as "originRoute", so the
        // route it came from survives the move.
        if (existingVisit.getCurrentOwner() == ServiceVisit.Origin.Rota) {

            propertyUpdate.put("originRoute", existingVisit.getRouteId());
        }

        super.moveVisit(existingVisit, toRoute, newTime, propertyUpdate, modifier, transaction);
    }

    /**
     * visitId may be a composed rota id or a plain rota visit id. It becomes a composed id only
     * when the rota visit exists and has a non-deleted occurrence on the date; otherwise it is
     * used unchanged. The returned value is the id actually stored, and properties must be
     * mutable.
     */
    @Override
    protected String createVisit(String visitId, Customer customer, ServiceAgreement sa, String route,
                                 WhenDate when, Map<String, String> properties, VersionModifier modifier,
                                 ResourceTransaction<ServiceVisit> transaction) {

        String myVisitId = visitId;

        LocalDate date = when.getLocalDate();
        // If visitId carries no rota part, the whole id is tried as a rota visit id. For example,
        // a plain "R1" whose rota has an occurrence on the date becomes getComposedId("R1", date).
        String originId = ServiceVisit.getRotaId(visitId);

        if (originId == null) {
            originId = visitId;
        }

        if (originId != null) {
            RotaVisit v = this.rota.getResource(originId);
            //get the service visit in order to see if it is deleted
            if (v != null && !this.repeatedVisitUtil.getRepeatedServiceVisit(v).getServiceVisit(date,
                    serviceAgreementService, routeService, this, rotaFamilyUtil).isDeleted()) {
                //the rota has an instance on this date, so remember its route and use the composed id
                properties.put("originRoute", v.getRoute());
                myVisitId = ServiceVisit.getComposedId(originId, date);
            }
        }


        super.createVisit(myVisitId, customer, sa, route, when, properties, modifier, transaction);

        return myVisitId;
    }

    @Override
    public List<ServiceVisit> getResources(Date sinceVersion, int limit, ResourceFilter.PropertyResourceFilter propertyFilter) {
        // This listing is not supported here; every call throws.
        throw new RuntimeException("Method should not be called. Plaese report to Bjarke");
    }

    /**
     * Stored history and the rota visit's history are combined in one TreeMap keyed by Version, so
     * the result is ordered by Version's comparison. When both share a Version, the rota entry is
     * put later and replaces the stored one. Rota entries are returned as repeated visits, not as
     * dated occurrences.
     */
    @Override
    public List<ServiceVisit> getResourceHistory(String visitId) {
        List<ServiceVisit> cVisits = super.getResourceHistory(visitId);

        Map<Version, ServiceVisit> merged = new TreeMap<>();

        for (ServiceVisit v : cVisits) {
            merged.put(v.getVersion(), v);
        }

        String rotaId = ServiceVisit.getRotaId(visitId);

        List<RotaVisit> rVisits = this.rota.getResourceHistory(rotaId);

        for (RotaVisit v : rVisits) {
            merged.put(v.getVersion(), this.repeatedVisitUtil.getRepeatedServiceVisit(v));
        }

        return new ArrayList<>(merged.values());
    }

    @Override
    public DayRoute getDayRoute(String routeid, LocalDate date, ResourceBranchFilter includeTentative) {

        // Only today's route is checked. If its header is not yet locked to the calendar and the
        // lock time has passed, a lock command is issued as the service user before the route is
        // built.
        if(date.equals(LocalDate.now())) {
            DayRouteHeader dr = this.dayRouteService.getDayRouteHeader(routeid, date);

            if(!dr.isLockToCalendar() && routeUtil.lockTimeExceeded(dr)) {
                VersionModifier vm = this.dayRouteService.getVersionModifierFactory()
                        .getVersionModifier(dr, Version.Users.service);

                DayRouteHeaderCommandUtil.getLockToCalendarCommandUtil()
                        .initiateCommand(this.dayRouteService, dr.getId(), vm);
            }

        }

        return myGetDayRoute(routeid, date, includeTentative);
    }

    private DayRoute myGetDayRoute(String routeId, LocalDate date, ResourceBranchFilter includeTentative) {
        DayRouteHeader drh = this.dayRouteService.getDayRouteHeader(routeId, date);
        // from and to are both the given date, so rota occurrences are expanded for that single
        // day.
        List<ServiceVisit> visits = getVisitsByRoute(routeId, date, date, includeTentative);

        DefaultDayRoute r = new DefaultDayRoute(drh, visits);

        return r;
    }

    /**
     * Adds the rota visit's occurrence on date, unless that date's occurrence is deleted, meaning
     * the rota has no instance then.
     */
    private void insertVirtualServiceVisit(RotaVisit rv, List<ServiceVisit> orderedVisits, LocalDate date)  {
        ServiceVisit originVisit = this.repeatedVisitUtil.getRepeatedServiceVisit(rv).getServiceVisit(date,
                this.serviceAgreementService, this.routeService, this, this.rotaFamilyUtil);

        if(!originVisit.isDeleted()) {
            insertVirtualServiceVisit(originVisit, orderedVisits);
        }
    }

    /**
     * The list must be sorted by date, then time. insertion becomes the index of the first visit
     * later than the occurrence. If a stored Rota visit with the same id is not a reset, it takes
     * precedence and nothing is inserted. If it is a reset, it is merged with the occurrence and
     * removed, and later comparisons use the merged visit.
     */
    private static void insertVirtualServiceVisit(ServiceVisit originVisit, List<ServiceVisit> orderedVisits) {
        int insertion = -1;
        int deletion = -1;
        int i=0;
        for (ServiceVisit v : orderedVisits) {
            if (insertion == -1 && (originVisit.getDate().isBefore(v.getDate()) ||
                    (originVisit.getDate().equals(v.getDate()) && originVisit.when().before(v.when())))) {
                insertion = i;
            }
            // Incrementing before the id check makes i - 1 the index of the current visit when a
            // match is recorded as deletion.
            i++;
            if (v.getOrigin() == ServiceVisit.Origin.Rota && v.getId().equals(originVisit.getId())) {
                if (v.isResetToOrigin()) {
                    originVisit = mergeResetAndOriginVisits(v, originVisit);
                    deletion = i - 1;
                } else {
                    return;
                }
            }
        }
        if (deletion != -1) {
            orderedVisits.remove(deletion);
            // Removing an entry earlier than the insertion point shifts that point left by one.
            // For example, a reset at index 0 with insertion at 2 gives insertion 1 after the
            // removal.
            if (deletion < insertion) {
                insertion--;
            }
        }
        // No later visit was found, so the occurrence goes at the end.
        if (insertion == -1)
            insertion = orderedVisits.size();
        orderedVisits.add(insertion, originVisit);
    }

    /**
     * Runs after all occurrences are inserted. Any reset still in the list found no occurrence to
     * merge with, for example on a locked date. It is replaced in place by a Rota-origin visit
     * that keeps its id, route, time and properties but carries a deleted version. Each such visit
     * needs a service agreement.
     */
    private void convertResetToRota(List<ServiceVisit> visits) {
        for (int i=0; i<visits.size(); i++) {
            ServiceVisit v = visits.get(i);
            if (v.isResetToOrigin()) {
                ServiceAgreement sa = v.getServiceAgreement();
                Version mergedVersion = Version.getDeletedVersion(v.getVersion(), false);
                ServiceVisit dv = ServiceVisitFactory.createServiceVisit(
                        ServiceVisit.Origin.Rota, v.getId(), sa.getCustomer(), sa, v.getRouteId(), v.when(), v.getProperties(), mergedVersion);
                visits.set(i, dv);
            }
        }
    }

    @Override
    public ServiceVisit getResource(String visitId, ResourceBranchFilter branch) {
        ServiceVisit v = super.getResource(visitId, branch);
        // Calendar-origin visits, and stored visits that are not resets, are returned as stored;
        // only a missing visit or a Rota reset goes on to the occurrence lookup.
        if (v != null && (v.getOrigin() == ServiceVisit.Origin.Calendar || !v.isResetToOrigin())) {
            return v;
        }
        // A composed id yields the occurrence for its date, and a stored reset is then reconciled
        // with it by version.
        ServiceVisit originVisit = getVisitFromOrigin(ServiceVisit.Origin.Rota, visitId, branch);
        if (originVisit != null) {
            if (v != null) {
                return mergeResetAndOriginVisits(v, originVisit);
            } else {
                return originVisit;
            }
        } else {
            // If no occurrence can be computed, the id is tried as a plain rota visit id, which
            // returns the repeated visit itself. A stored reset is not returned on this path.
            RotaVisit rv = this.rota.getResource(visitId);
            if (rv != null) {
                return this.repeatedVisitUtil.getRepeatedServiceVisit(rv);
            } else {
                return null;
            }
        }
    }

    @Override
    public ServiceVisit getServiceVisitFromRota(RotaVisit rotaVisit, LocalDate date) {
        // The occurrence may be a deleted visit when the rota has no instance on date; callers
        // check isDeleted.
        ServiceVisit v = this.repeatedVisitUtil.getRepeatedServiceVisit(rotaVisit).getServiceVisit(date,
                this.serviceAgreementService, this.routeService, this, this.rotaFamilyUtil);
        return v;
    }

    /**
     * Only Rota is handled. A composed id is split into rota id and date, and null is returned
     * when the id is not composed or the rota visit is missing.
     */
    protected ServiceVisit getVisitFromOrigin(ServiceVisit.Origin origin, String visitId, ResourceBranchFilter includeTentative) {
        switch (origin) {
            case Rota:
                String id = ServiceVisit.getRotaId(visitId);
                if (id != null) {
                    RotaVisit rv = this.rota.getResource(id);
                    LocalDate date = ServiceVisit.getRotaDate(visitId);
                    if (rv != null && date != null) {
                        ServiceVisit v = this.repeatedVisitUtil.getRepeatedServiceVisit(rv).getServiceVisit(date,
                                this.serviceAgreementService, this.routeService, this, this.rotaFamilyUtil);
                        return v;
                    }
                }
                break;
        }
        return null;
    }

    /**
     * A reset newer than the rota's change wins. It keeps the reset's id, route, time and
     * properties, with a version built from the reset's version id and the origin's modified time,
     * editor, state and tentative flag. Otherwise the rota's newer occurrence replaces the reset.
     * For example, if the rota visit was edited after the reset, the occurrence is returned.
     */
    private static ServiceVisit mergeResetAndOriginVisits(ServiceVisit reset, ServiceVisit originVisit) {
        if (!reset.isResetToOrigin()) {
            return reset;
        }
        Version resetVersion = reset.getVersion();
        Version originVersion = originVisit.getVersion();
        if (originVersion.isBefore(resetVersion)) {
            ServiceAgreement sa = reset.getServiceAgreement();
            Version deleteVersion = new Version(resetVersion.getId(), originVersion.getModified(), originVersion.getEditor(), originVersion.getState(), originVersion.isTentative());
            ServiceVisit dv = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Rota, reset.getId(),
                    sa.getCustomer(), sa, reset.getRouteId(), reset.when(), reset.getProperties(), deleteVersion);
            return dv;
        } else {
            return originVisit;
        }
    }

    @Override
    protected List<ServiceVisit> getVisitsByServiceAgreements(String serviceAgreementId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        // Stored visits come from the inherited lookup with deleted ones included, so resets and
        // deletions are present for merging.
        List<ServiceVisit> orderedVisits = super.getVisitsByServiceAgreements(serviceAgreementId, from, to, branch.includeDeleted());
        // Rota visits are only loaded when to is set, so an open-ended range returns stored visits
        // only; the customer and route variants below do the same.
        List<RotaVisit> rotaVisits = to != null ? this.rota.getResourcesBySource(ServiceAgreement.class, serviceAgreementId) : new LinkedList<>();
        return mergeServiceVisits(orderedVisits, rotaVisits, from, to, branch);
    }

    @Override
    protected List<ServiceVisit> getVisitsByCustomer(String customerId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        // Unlike the agreement variant, this reads the full stored history directly from storage.
        List<ServiceVisit> orderedVisits = this.storage.getResourceHistoryBySource(Customer.class, customerId, from, to, branch.includeDeleted());
        List<RotaVisit> rotaVisits = to != null ? this.rota.getResourcesBySource(Customer.class, customerId) : new LinkedList<>();
        return mergeServiceVisits(orderedVisits, rotaVisits, from, to, branch);
    }

    @Override
    protected List<ServiceVisit> getVisitsByRoute(String routeId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        List<ServiceVisit> orderedVisits = this.storage.getResourceHistoryBySource(Route.class, routeId, from, to, branch.includeDeleted());
        List<RotaVisit> rotaVisits = to != null ? this.rota.getResourcesBySource(Route.class, routeId) : new LinkedList<>();
        return mergeServiceVisits(orderedVisits, rotaVisits, from, to, branch);
    }

    /**
     * The passed list is changed in place and returned. Each rota visit's dates in [from, to] get
     * an occurrence, except dates whose day route is locked to the calendar. Locked dates are
     * fetched once per route and cached in lockedDatesByRoute. to and from must be non-null
     * whenever rotaVisits is non-empty.
     */
    private List<ServiceVisit> mergeServiceVisits(List<ServiceVisit> orderedVisits, List<RotaVisit> rotaVisits, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        Map<String, Set<LocalDate>> lockedDatesByRoute = new TreeMap<>();
        for (RotaVisit rv : rotaVisits) {
            RepeatedServiceVisit v = this.repeatedVisitUtil.getRepeatedServiceVisit(rv);
            List<WhenDate> whens = v.getWhens(from, to);
            Set<LocalDate> lockedDates = lockedDatesByRoute.get(rv.getRoute());
            if (lockedDates == null) {
                lockedDates = this.dayRouteService.getLockedToCalendarDates(rv.getRoute(), from, to);
                lockedDatesByRoute.put(rv.getRoute(), lockedDates);
            }

            for (WhenDate w : whens) {
                LocalDate date = w.getLocalDate();
                // On a locked date the stored visits alone are shown, so no virtual occurrence is
                // added.
                if (!lockedDates.contains(date)) {
                    insertVirtualServiceVisit(rv, orderedVisits, date);
                }
            }

            // A rota visit changed after the branch's since time also gets deleted entries for
            // every date in range it no longer covers, and these ignore locked dates. For example,
            // with from Mar 1, to Mar 3 and an occurrence only on Mar 2, deleted visits are
            // inserted for Mar 1 and Mar 3.
            if(branch.getSince() != null &&
                    branch.getSince().before(rv.getVersion().getModified())) {

                Set<LocalDate> dates = whens.stream().map(WhenDate::getLocalDate).collect(Collectors.toSet());

                for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
                    if (!dates.contains(date)) {
                        insertVirtualServiceVisit(
                                 v.getDeletedServiceVisit(date),
                                orderedVisits);
                    }
                }
            }
        }
        convertResetToRota(orderedVisits);
        return orderedVisits;
    }

}
