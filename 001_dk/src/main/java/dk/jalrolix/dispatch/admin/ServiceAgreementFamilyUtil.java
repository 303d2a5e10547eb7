/*
 * Derives child service agreements from a parent and copies inherited properties between related
 * agreements, on top of the family lookups in ResourceFamilyUtil. Lookups go either through a
 * provider that searches one customer's agreements or through cached lookup functions. createChild
 * copies pattern properties from the parent, picks a visit frequency from the parent and its
 * timeslot, trims the hours to fit that frequency, and builds a new agreement from the parent's
 * dates, customer and locations. The static property helpers fill a map supplied by the caller, as
 * ServiceAgreementFactory does when it copies agreements.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.fulfillment.FulfillmentType;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Understands family structure of service agreements.
 */
public class ServiceAgreementFamilyUtil extends ResourceFamilyUtil<ServiceAgreement> {

    /**
     * Ignores the branch filter and the agreement being examined: every lookup goes straight to
     * the given functions, so every cached agreement is a candidate.
     */
    public static ServiceAgreementFamilyUtil byCached(Function<String, ServiceAgreement> getResource, Supplier<List<ServiceAgreement>> getResources) {
        return new ServiceAgreementFamilyUtil((id, branch) -> getResource.apply(id), p -> getResources.get());
    }

    private ServiceAgreementFamilyUtil(BiFunction<String, ResourceBranchFilter, ServiceAgreement> getResource,
                                       Function<ServiceAgreement, Collection<ServiceAgreement>> searchCandidates) {
        super(getResource, searchCandidates);
    }

    /**
     * Candidates for family lookups are the agreements whose source is the same customer, fetched
     * again on each lookup.
     */
    public ServiceAgreementFamilyUtil(ResourceBySourceProvider<ServiceAgreement> serviceAgreementService) {
        this(serviceAgreementService::getResource, r -> serviceAgreementService.getResourcesBySource(Customer.class, r.getCustomerId()));
    }

    /**
     * Suspended means the agreement is suspended itself, is inactive on that date, or is a child
     * whose parent is suspended at that time; the parent's active dates are not checked.
     */
    public boolean isSuspendedOn(ServiceAgreement sa, LocalDate onThisDate, int timeOfDay) {
        boolean suspended = sa.isSuspendedOn(onThisDate, timeOfDay) ||
                !sa.isActiveOn(onThisDate);
        if (!suspended) {
            if (isChild(sa)) {
                ServiceAgreement parent = getParent(sa);
                // A child whose parent cannot be found counts as not suspended.
                suspended = parent != null && parent.isSuspendedOn(onThisDate, timeOfDay);
            }
        }
        return suspended;
    }

    /**
     * An orphan has no parent, so the orphan serves as both the pattern and the predecessor.
     */
    static public void setOrphanPropertiesByOrphan(ServiceAgreement orphan, Map<String, String> properties, boolean replace) {
        setPropertiesByPattern(orphan, properties);
        setPropertiesByPredecessor(orphan, properties, replace);
    }

    /**
     * Parent values go in first, then the predecessor step sets deliveryGroup from the child being
     * copied, not from the parent.
     */
    static public void setChildPropertiesByChildAndParent(ServiceAgreement child, ServiceAgreement parent, Map<String, String> properties, boolean replace) {
        setChildPropertiesByParent(parent, properties);
        setPropertiesByPredecessor(child, properties, replace);
    }

    /**
     * Most properties are inherited from parent, but some come from predecessor.
     */
    static private void setPropertiesByPredecessor(ServiceAgreement child, Map<String, String> properties, boolean replace) {
        properties.put("deliveryGroup", child.getProperty("deliveryGroup"));
        // A copy always starts as ORDERED, whatever status the predecessor had.
        properties.put("orderStatus", "ORDERED");
        if (replace) {
            // When replacing, the new agreement records the predecessor's id under the replacement
            // key.
            properties.put(ServiceAgreementReplacementUtil.PROPERTY_REPLACEMENT_ID, child.getId());
        }
    }

    static public void setChildPropertiesByParent(ServiceAgreement parent, Map<String, String> properties) {
        setAsChild(properties, parent.getId());
        setPropertiesByPattern(parent, properties);
    }

    static public void setPropertiesByPattern(ServiceAgreement parent, Map<String, String> properties) {
        // Each key is overwritten with the parent's value, even when getProperty returns null for
        // it; delegationType is copied only for distributed parents.
        properties.put("qualifications", parent.getProperty("qualifications"));
        properties.put("deliveryDays", parent.getProperty("deliveryDays"));
        properties.put("rgroup", parent.getProperty("rgroup"));
        properties.put("fullfillment", parent.getProperty("fullfillment"));
        if (DelegationUtil.isDistributed(parent)) {
            properties.put("delegationType", parent.getProperty("delegationType"));
        }
    }

    /**
     * Daily means a weekly frequency repeating every week with a positive count or a
     * duration-based timeslot; EveryNthWeek every 1 count 3 qualifies, every 2 does not.
     */
    static public boolean createDaily(VisitFrequency freq, DayTimeInterval ts) {
        boolean timeBasedTimeSlot = ts != null && ts.isDurationBased();
        return freq.getKind() == VisitFrequency.Kind.EveryNthWeek && freq.every() == 1 && (freq.count() > 0 || timeBasedTimeSlot);
    }

    /**
     * A timeslot supplies the frequency only when its own frequency kind is defined.
     */
    static public boolean useTimeslotFrequency(DayTimeInterval ts) {
        return ts != null && ts.getVisitFrequency().getKind() != VisitFrequency.Kind.Undefined;
    }

    /**
     * A zero count or a zero interval makes a frequency unusable even when its kind is defined.
     */
    static private boolean useUndefined(VisitFrequency freq) {
        return freq.getKind() == VisitFrequency.Kind.Undefined || freq.count() == 0 || freq.every() == 0;
    }

    /**
     * Caps the count at 1 for day-based frequencies and at 7 for weekly ones repeating every week;
     * weekly count 10 becomes 7, day-based count 3 becomes 1, and other cases keep their count.
     */
    private int adjustCount(VisitFrequency f) {
        if (f.getKind() == VisitFrequency.Kind.EveryNthDay && f.count() > 1) {
            return 1;
        } else if (f.getKind() == VisitFrequency.Kind.EveryNthWeek && f.every() == 1 && f.count() > 7) {
            // Must fit to maximum number of deliveries within a week
            return 7;
        } else {
            return f.count();
        }
    }

    public ServiceAgreement createChild(ServiceAgreement parent, Hours hours,
                                        Map<String, String> properties,
                                        DayTimeIntervalUtil dayTimeIntervalUtil) {
        // Works on a copy so the caller's map is left unchanged.
        Map<String, String> myProperties = new TreeMap<>(properties);
        setAsChild(myProperties, parent.getId());
        setPropertiesByPattern(parent, myProperties);

        VisitFrequency myFreq = parent.getVisitFrequency();
        // Parents that are not sum-rota, or that have no frequency, get a fixed EveryNthWeek
        // frequency, and no timeslot is looked up.
        if (myFreq.getKind() == VisitFrequency.Kind.Undefined || !FulfillmentType.isSumRota(parent)) {
            myFreq = new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1);
        } else {
            // The timeslot is looked up at the midpoint of the default hours.
            DayTimeInterval ts = dayTimeIntervalUtil.getTimeSlots(parent, hours.getDefaultHours().getMidpoint());
            // The checks run in order (daily, then timeslot frequency, then the undefined
            // fallback); if none applies, the parent's frequency is kept.
            if (createDaily(myFreq, ts)) {
                // Wants to create SA covering all hours during the weeks, however must limit to the 7 days
                myFreq = new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1, 7, myFreq.repeats());
            } else if (useTimeslotFrequency(ts)) {
                VisitFrequency f = ts.getVisitFrequency();
                int count = adjustCount(f);
                myFreq = new VisitFrequencyImpl(f.getKind(), f.every(), count, f.repeats());
            } else if (useUndefined(myFreq)) {
                // Frequency not defined, nor default for timeslot
                myFreq = new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1);
            }
        }
        // A weekly count other than 1 trims the hours; count 3 with hours on five days keeps the
        // first three days in the list.
        if (myFreq.getKind() == VisitFrequency.Kind.EveryNthWeek && myFreq.count() != 1) {
            // Need to apportion hours across days
            hours = getChildHours(myFreq, hours);
        }
        // The child gets a new random id, duration 0 and the null version, and takes its dates,
        // customer, description and locations from the parent.
        ServiceAgreement childSa = ServiceAgreementFactory.createServiceAgreement(
                UUID.randomUUID().toString(),
                parent.getStartDate(), parent.getEndDate(),
                parent.getCustomer(), parent.getDescription(),
                myFreq, hours, 0,
                parent.getGeoLocations(), myProperties, Version.getNullVersion());
        return childSa;
    }

    public Hours getChildHours(VisitFrequency f, Hours hours) {
        // Keeps the first min(days, count) days in list order; hours on 2 days with count 3 are
        // rebuilt with the same 2 days, and count 0 gives empty hours.
        if (hours.getDays().size() != f.count()) {
            Hours reduced = new Hours();
            List<DayOfWeek> fromParent = hours.getDays().subList(0, Math.min(hours.getDays().size(), f.count()));
            fromParent.forEach((day) -> reduced.setHours(day, hours.getHours(day)));
            return reduced;
        } else {
            return hours;
        }
    }

}
