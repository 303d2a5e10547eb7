/*
 * Expands one repeating rota visit into dated visits. Its first visit date and its frequency
 * define a grid. getWhens lists the dates inside the agreement, today and the requested window.
 * getServiceVisit builds the visit for a single date and marks it deleted when the date is off the
 * grid, past the repeat limit, before today, outside the agreement, on a hidden inactive route day
 * or on a day route locked to the calendar. getRepeatedIndex is the shared test for grid position
 * and repeat count, and the deviation maps supply each date's time. Parent and slave visits skip
 * the grid: their duration and children come from child rota visits, and they are deleted once no
 * child remains.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.RepeatedVisitUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.DeviatingWhenUtil;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultRepeatedVisit extends DefaultServiceVisit implements RepeatedServiceVisit {

    /**
     * Keyed by weekday. For Daily visits the key set is the set of visit weekdays, and its size is
     * the number of visits per week.
     */
    private Map<DayOfWeek, DeviatingWhen> deviations;

    /**
     * Per-date time overrides, resolved together with the weekday map in getWhen.
     */
    private Map<LocalDate, DeviatingWhen> deviationDays;

    /**
     * Kind, every and repeats drive every date calculation below.
     */
    private VisitFrequency frequency;

    public DefaultRepeatedVisit(RotaVisit rv) {
        // The rota visit's anchor date becomes the date of when, the first visit date that all
        // grids are counted from.
        super(ServiceVisit.Origin.Rota, rv.getId(), rv.getCustomer(), rv.getServiceAgreement(), rv.getRoute(), 
              new WhenDate(rv.getAnchorDate(), rv.when()), rv.getProperties(), rv.getVersion());
        this.frequency = RotaUtil.getFrequency(rv);
        this.deviations = RotaUtil.getWhenDeviation(rv, rv.when());
        this.deviationDays = RotaUtil.getWhenDeviationByDate(rv, rv.when());
    }

    public DefaultRepeatedVisit(ServiceVisit sv) {
        // Keeps the service visit's own when, so its date acts as the first visit date.
        super(ServiceVisit.Origin.Rota, sv.getId(), sv.getCustomer(), sv.getServiceAgreement(), sv.getRouteId(), 
              sv.when(), sv.getProperties(), sv.getVersion());
        this.frequency = RotaUtil.getFrequency(sv);
        this.deviations = RotaUtil.getWhenDeviation(sv, sv.when());
        this.deviationDays = RotaUtil.getWhenDeviationByDate(sv, sv.when());
    }

    @Override
    public Type getType() {
        return ServiceVisit.Type.Repeated;
    }

    @Override
    public Origin getOrigin() {
        return ServiceVisit.Origin.Rota;
    }

    @Override
    public String getOriginId() {
        // Returns the visit's own id rather than the origin id the base constructor parses from
        // the id.
        return id;
    }

    @Override
    public Origin getCurrentOwner() {
        return ServiceVisit.Origin.Rota;
    }

    private LocalDate getStartDate() {
        // Null both when there is no agreement and when the agreement has no start date.
        return Optional.ofNullable(serviceAgreement).map(ServiceAgreement::getStartDate).orElse(null);
    }

    private LocalDate getEndDate() {
        return Optional.ofNullable(serviceAgreement).map(ServiceAgreement::getEndDate).orElse(null);
    }

    @Override
    public List<WhenDate> getWhens(LocalDate from, LocalDate to) {
        // The first visit date; every grid below is counted from it.
        LocalDate rotaVisitFirstDate = when.getLocalDate();
        // The latest of agreement start, today, first visit date and from. Nulls are dropped and
        // today is never null, so get() always has a value and past dates are never listed.
        LocalDate start = Stream.of(this.getStartDate(), LocalDate.now(), rotaVisitFirstDate, from).
                                 filter(Objects::nonNull).reduce((a, b) -> a.isAfter(b) ? a : b).get();
        // The earliest of agreement end and to. If both are null the Optional is empty and get()
        // throws NoSuchElementException, so a non-null to is needed for agreements without an end
        // date.
        LocalDate end = Stream.of(this.getEndDate(), to).
                               filter(Objects::nonNull).reduce((a, b) -> a.isBefore(b) ? a:b).get();
        // Period is in days for the day and week grids and in months for the monthly grid. Every 2
        // weeks gives 14, every 3 months gives 3.
        int period =  frequency.getKind() == VisitFrequency.Kind.EveryNthWeek ? 7 * frequency.every() : frequency.every();
        List<LocalDate> dates = new LinkedList<>();
        switch (frequency.getKind()) {
            // Daily keeps each day in range whose weekday is a key of deviations.
            case Daily:
                dates = Stream.iterate(start, d -> !d.isAfter(end), d -> d.plusDays(1)).
                    filter(d -> deviations.containsKey(DayOfWeek.getDayOfWeek(d))).toList();
                break;
            case EveryNthWeek:
            case EveryNthDay:
                {
                    // Moves start forward onto the grid of the first visit date. With first date
                    // Mar 1, start Mar 10 and period 7 the adjustment is 5, giving Mar 15, which
                    // is Mar 1 plus 14.
                    LocalDate firstDay = start.plusDays(adjustToPeriodDays(start,period));
                    dates = Stream.iterate(firstDay, d -> !d.isAfter(end), d -> d.plusDays(period)).toList();
                    break;
                }
            case EveryNthMonth:
                {
                    // Steps through month firsts, moved forward onto the month grid. Starting from
                    // the first of each month keeps a 31st anchor from being clamped once and then
                    // staying on the 28th in later months.
                    LocalDate firstMonth = start.withDayOfMonth(1).plusMonths(adjustToPeriodMonths(start,period));
                    int dayOfMonth = when.getLocalDate().getDayOfMonth();
                    // Each month takes the first visit's day clamped to the month length, so a
                    // 31st falls on Feb 28 or 29. Dates before start or after end are then
                    // dropped, because the month firsts only bound the range loosely.
                    dates = Stream.iterate(firstMonth, d -> !d.isAfter(end), d -> d.plusMonths(period)).
                              map(d -> d.withDayOfMonth(Math.min(dayOfMonth, d.getMonth().length(d.isLeapYear())))).
                              filter(d -> !d.isBefore(start) && !d.isAfter(end)).toList();
                    break;
                }
            // Undefined lists every day in range for parents and slaves only; other visits of this
            // kind get no dates.
            case Undefined: // handles the special cases of parents and slave visits
                if (ServiceVisitFamilyUtil.isParent(this) || SlaveVisitRule.isSlaveVisit(this))
                    dates = Stream.iterate(start, d -> !d.isAfter(end), d -> d.plusDays(1)).
                        toList();
                break;
            default: // shouldn't happen
                break;
        }
        // Filter out all the days where the customer have no service and see if the visit violates the given max repeats
        List<WhenDate> ret = 
            dates.stream().
                  filter(d -> customer.isActiveOn(d)).
                  filter(d -> !violateRepeats(d)).
                  map(d -> new WhenDate(d, getWhen(d))).
                  collect(Collectors.toList());
        return ret;
    }
    
    /**
     * Days to add to start so it lands on the grid. diff is not negative here because start is
     * never before the first visit date. Example: diff 9 and period 7 give 7 - 2 = 5.
     */
    private long adjustToPeriodDays(LocalDate start, int period) {
        long diff = ChronoUnit.DAYS.between(when.getLocalDate(),start);
        if(diff%period != 0) 
            return period - (int) ((diff+period)%period); 
        else return 0;
    }    
    
    /**
     * The same alignment counted in whole months between month firsts. First visit in January,
     * start in April, every 2 months: diff is 3 and the result is 1, so the grid resumes in May.
     */
    private long adjustToPeriodMonths(LocalDate start, int period) {
        long diff = ChronoUnit.MONTHS.between(when.getLocalDate().withDayOfMonth(1), start.withDayOfMonth(1));
        if(diff%period != 0) 
            return period - (int) ((diff+period)%period); 
        else return 0;
    }    

    @Override
    public ServiceVisit getDeletedServiceVisit(LocalDate onThisDate) {
        // The providers are null. They are never used because deleted is true, which skips the
        // family and suspension steps of the private builder.
        return getServiceVisit(onThisDate, true, null, null, null, null);
    }

    private boolean isActiveOn(LocalDate onThisDate) {
        // Past first dates are raised to today, so any date before today counts as inactive. A
        // null first date also counts as today.
        LocalDate firstDate = Optional.
            ofNullable(when().getLocalDate()).
            filter(d -> !d.isBefore(LocalDate.now())).
            orElse(LocalDate.now());
        // Also requires the agreement, if there is one, to be active on the date, and the repeat
        // limit to hold.
        return 
            (this.serviceAgreement == null || serviceAgreement.isActiveOn(onThisDate)) &&
            (!onThisDate.isBefore(firstDate)) && // service visit before first date should be deleted
            !violateRepeats(onThisDate);
    }

    private boolean isRouteLockedOn(LocalDate onThisDate, DayRouteService dayRouteService) {
        // A missing day route service or header counts as unlocked. A locked day route suppresses
        // the generated visit for that date.
        return 
            Optional.ofNullable(dayRouteService).
                     map(x -> x.getDayRouteHeader(route, onThisDate)).
                     map(DayRouteHeader::isLockToCalendar).
                     orElse(false);
    }

    private boolean isRouteActiveOn(LocalDate onThisDate, RouteService routeService) {
        // Route inactivity hides the visit only when the route service enables it and the
        // frequency kind opts in. An unknown route counts as active.
        if (routeService != null && routeService.hideRotaVisitsOnInactiveRouteDays()) {
            if (VisitFrequencyUtil.hideIfRouteIsInactive(frequency)) {
                Route r = routeService.getResource(route);
                return r == null || r.isActiveOn(onThisDate);
            }
        }
        return true;
    }

    @Override
    public ServiceVisit getServiceVisit(LocalDate onThisDate, 
            ResourceProviderGetResource<ServiceAgreement> sas,
            RouteService routeService,
            ResourceProviderGetResource<ServiceVisit> serviceVisitService,
            RotaVisitFamilyUtil rotaUtil) {
        // Passes no day route service, so route locking never applies on this path.
        return getServiceVisit(onThisDate, sas, routeService, serviceVisitService, rotaUtil, null);
    }

    @Override
    public ServiceVisit getServiceVisit(LocalDate onThisDate, 
            ResourceProviderGetResource<ServiceAgreement> sas,
            RouteService routeService,
            ResourceProviderGetResource<ServiceVisit> serviceVisitService,
            RotaVisitFamilyUtil rotaUtil,
            DayRouteService dayRouteService) {
        // A deleted series yields a deleted copy for any date.
        if (isDeleted()) { // hide deleted
            return getServiceVisit(onThisDate, true, sas, routeService, serviceVisitService, rotaUtil);
        }
        if (!ServiceVisitFamilyUtil.isParent(this) && !SlaveVisitRule.isSlaveVisit(this)) {
            boolean deleted;
            switch (frequency.getKind()) {
                case Daily: {
                    // Daily needs both a visit weekday and a position among visit weekdays that is
                    // a multiple of every.
                    boolean correctDaygroup = deviations.containsKey(DayOfWeek.getDayOfWeek(onThisDate));
                    boolean correctDay = getRepeatedIndex(onThisDate) != null;
                    deleted = !correctDaygroup || !correctDay;
                    break;
                }
                case EveryNthWeek : {
                    boolean correctDay = getRepeatedIndex(onThisDate) != null;
                    deleted = !correctDay;
                    break;
                }
                case EveryNthDay : {
                    boolean correctDay = getRepeatedIndex(onThisDate) != null;
                    deleted = !correctDay;
                    break;
                }
                case EveryNthMonth: {
                    // The visit falls on the anchor day, or on the last day of a shorter month: an
                    // anchor on the 31st matches Apr 30.
                    int lenghtOfThisMonth = onThisDate.getMonth().length(onThisDate.isLeapYear());
                    boolean correctDay =
                        Math.min(when.getLocalDate().getDayOfMonth(), lenghtOfThisMonth) == onThisDate.getDayOfMonth();
                    // The month itself must lie on the month grid counted from the anchor month.
                    boolean correctMonth = getRepeatedIndex(onThisDate) != null;
                    deleted = !correctMonth || !correctDay;
                    break;
                }
                default:
                    // Undefined and any other kind has no grid, so the date is deleted.
                    deleted = true;
            }
            // A date on the grid is still deleted outside the active period, on hidden inactive
            // route days and on locked day routes.
            deleted |= !isActiveOn(onThisDate) || !isRouteActiveOn(onThisDate, routeService) || 
                isRouteLockedOn(onThisDate, dayRouteService);
            return getServiceVisit(onThisDate, deleted, sas, routeService, serviceVisitService, rotaUtil);
        }
        // don't delete parents/slaves, unless all children have died
        return getServiceVisit(onThisDate, false, sas, routeService, serviceVisitService, rotaUtil);
    }

    private boolean violateRepeats(LocalDate onThisDate) {
        int repeats = this.frequency.repeats();
        // Repeats of zero or less means there is no limit.
        if (repeats <= 0)
            return false;
        else{
            Long repeatedIndex = getRepeatedIndex(onThisDate);
            // Indices 0 to repeats - 1 are allowed. With repeats 3, the fourth occurrence (index
            // 3) and any off-grid date violate the limit.
            return  (repeatedIndex == null || repeatedIndex >= repeats);
        }
    }

    /**
     * Zero-based occurrence number of date counted from the first visit date, or null if before it
     * or off the grid. Every 2 weeks from Mar 1 gives Mar 29 the index 28 / 14 = 2. For Daily,
     * diff counts the visit weekdays from the first visit date up to, but not including, date.
     */
    private Long getRepeatedIndex(LocalDate date) {
        LocalDate firstDate = when().getLocalDate();
        if (date.isBefore(firstDate))
            return null;
        int period = frequency.every();
        long diff;
        switch (frequency.getKind()) {
            case Daily: 
                // Each whole week holds every visit weekday once, so only the days left over are
                // walked.
                long days = ChronoUnit.DAYS.between(firstDate, date);
                // Visit weekdays Monday and Wednesday, first date a Monday, date the Wednesday
                // nine days later: 9 / 7 gives one week worth 2, the leftover walk covers Monday
                // and Tuesday and adds 1, so diff is 3. With every 1 the index is 3, matching Mon
                // 0, Wed 1, Mon 2, Wed 3.
                diff = days / 7 * deviations.size() +
                    Stream.iterate(date.minusDays(days % 7), d -> d.isBefore(date), d -> d.plusDays(1)).
                    filter(d -> deviations.containsKey(DayOfWeek.getDayOfWeek(d))).count();
                break;
            case EveryNthWeek: 
                diff = ChronoUnit.DAYS.between(firstDate, date);
                // Weeks are measured in days, so every 2 weeks needs diff to be a multiple of 14.
                period *= 7;
                break;
            case EveryNthDay: 
                diff = ChronoUnit.DAYS.between(firstDate, date);
                break;
            case EveryNthMonth: 
                // Months are counted between month firsts, so the day of the month does not affect
                // the count.
                diff = ChronoUnit.MONTHS.between(firstDate.withDayOfMonth(1), date.withDayOfMonth(1));
                break;
            default: 
                return null;
        }
        // Off-grid dates give null, which callers treat as no occurrence.
        return diff%period == 0 ? Long.valueOf(diff/period) : null;
    }

    private When getWhen(LocalDate d) {
        // Resolves the date's time from the base when and both deviation maps.
        return DeviatingWhenUtil.getWhen(d, when, deviationDays, deviations);
    }

    private ServiceVisit getServiceVisit(LocalDate onThisDate, boolean deleted, 
            ResourceProviderGetResource<ServiceAgreement> sas,
            RouteService routeService, 
            ResourceProviderGetResource<ServiceVisit> serviceVisitService,
            RotaVisitFamilyUtil rotaUtil) {
        // Starts from the date's own time. Its duration is replaced below for parents and slaves.
        When myWhen = this.getWhen(onThisDate);
        int duration = myWhen.getDuration();

        // Do not take each property unknowingly. Particularly, externalSync and informSync...
        Map<String, String> prop = this.properties.entrySet().stream().
            filter(e -> !e.getKey().startsWith("onDate_")). // no date-specific
            filter(e -> e.getValue() != null).
                                                   collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Null values are filtered before the copy because Collectors.toMap throws
        // NullPointerException on them. The sync markers and the stored when are not carried into
        // generated visits.
        prop.remove("externalSync");
        prop.remove("informSync");
        prop.remove("when");

        // add date-specific properties
        Map<String, String> onDateProperties = RepeatedServiceVisit.getDateSpecificProperties(this, onThisDate);
        // Without date-specific properties the curaId and curaVersion keys are removed. Otherwise
        // the date's values overwrite the copied ones.
        if (onDateProperties.isEmpty()) {
            prop.remove("curaId");
            prop.remove("curaVersion"); 
        } else {
            prop.putAll(onDateProperties);
        }

        if (!deleted) { // override accordingly
            if (ServiceVisitFamilyUtil.isChild(this)) {
                String parent = ServiceVisitFamilyUtil.getParentId(this);
                // A child points at its parent's generated visit for the same date, using the same
                // composed id scheme that names this visit.
                ServiceVisitFamilyUtil.setParent(prop, ServiceVisit.getComposedId(parent, onThisDate));
            } else if (ServiceVisitFamilyUtil.isParent(this) || SlaveVisitRule.isSlaveVisit(this)) {
                // A slave gathers its master's children, and a parent gathers its own. A rota
                // visit built only from id, customer and properties serves as the lookup key.
                String originId = SlaveVisitRule.isSlaveVisit(this) ? SlaveVisitRule.getMasterVisit(this) : getOriginId();
                RotaVisit rv = 
                    RotaVisitFactory.createRotaVisit(originId, this.getCustomer(), null, 
                                                     (LocalDate)null, null, null, this.getProperties(), this.getVersion());
                List<RepeatedServiceVisit> rotaChildren = RepeatedVisitUtil.getRepeatedVisits(rotaUtil.getChildren(rv));
                List<ServiceVisit> myChildren = 
                    RepeatedVisitUtil.getServiceVisits(originId, rotaChildren, onThisDate, sas, serviceVisitService, routeService, rotaUtil);
                // The visit lasts as long as its children together: children of 30 and 45 give 75,
                // and no children give 0.
                duration = myChildren.stream().map(ServiceVisit::when).map(When::getDuration).reduce(Integer::sum).orElse(0);
                // Children are stored as an encoded list of their generated ids.
                List<ResourceReference> children = myChildren.stream().map(AbstractResource::getId).map(ResourceReference::new).collect(Collectors.toList());
                String mapped = ResourceReferenceUtil.encodeResourceReferences(children);
                prop.put("children", mapped);
                // A parent or slave with no child on this date becomes deleted, and the suspension
                // check below is then skipped.
                deleted |= children.isEmpty(); // last child have died => kill as well
            } else {
                duration = myWhen.getDuration();
            }
        }
        // Keeps the time of day and replaces only the duration.
        myWhen = new When(myWhen.getFrom(),duration);

        // Only live visits are marked cancelled as suspended.
        if (!deleted && isSuspendedOn(onThisDate, myWhen.getFrom(), sas)) {
            VisitLifeCycleState.setState(prop, VisitLifeCycleState.Cancelled);
            prop.put("cancelledState", VisitCancelledState.Suspended.name());
        }

        // A deleted visit gets a deleted version derived from the series version, keeping its
        // tentative flag.
        Version dv = !deleted ? version : Version.getDeletedVersion(version, version.isTentative());

        return ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Rota, 
                                                      ServiceVisit.getComposedId(id, onThisDate), customer, serviceAgreement, route, 
                                                      new WhenDate(onThisDate, myWhen), prop, dv);
    }

    private boolean isSuspendedOn(LocalDate onThisDate, int timeOfDay, ResourceProviderGetResource<ServiceAgreement> sas) {
        boolean suspended = false;
        // Only visits with an agreement can be suspended. sas::getResource is bound when this
        // runs, so sas must be non-null here.
        if (serviceAgreement != null) {
            suspended = ServiceAgreementFamilyUtil.byCached(sas::getResource, () -> List.of()).
                isSuspendedOn(serviceAgreement, onThisDate, timeOfDay);
        }
        return suspended;
    }
}
