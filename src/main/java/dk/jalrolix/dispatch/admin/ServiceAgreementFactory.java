/*
 * Creates service agreements: blank ones, ones from a pattern, ones from explicit fields, and
 * successor copies of existing agreements. The copy methods build a new property map through
 * ServiceAgreementFamilyUtil, add the registered copy properties for one release variant, pick a
 * start date after the old agreement ends, and give the copy a random id and the null version. A
 * shared concurrent set holds the property keys to copy; a static block seeds it and more keys can
 * be added at run time.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.admin.impl.ServiceAgreementImpl;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceAgreementFactory {

    public static ServiceAgreement createEmptyServiceAgreement(String id, Customer customer, String description) {
        // A blank agreement has no dates, an undefined zero frequency, empty hours, duration 0,
        // one required employee, and no locations, properties or relations.
        return new ServiceAgreementImpl(id, null, null, customer, description, new VisitFrequencyImpl(VisitFrequency.Kind.Undefined, 0), new Hours(), 0, 1, List.of(), Map.of(), List.of(), Version.getNullVersion());
    }

    public static ServiceAgreement createServiceAgreement(String id, ServiceAgreement pattern, Version version) {
        return new ServiceAgreementImpl(id, pattern, version);
    }

    public static ServiceAgreement createServiceAgreement(String id, ServiceAgreement pattern, Map<String, String> properties, Version version) {
        return new ServiceAgreementImpl(id, pattern, properties, version);
    }

    public static ServiceAgreement createServiceAgreement(String id, LocalDate startdate, LocalDate enddate, Customer customer, String description, VisitFrequency freq, Hours hours, int duration, List<GeoLocation> geoLocations, Map<String, String> properties, Version version) {
        // Sets required employees to 1 and relations to none.
        ServiceAgreement sa = new ServiceAgreementImpl(id, startdate, enddate, customer, description, freq, hours, duration, 1, geoLocations, properties, List.of(), version);
        return sa;
    }

    public static ServiceAgreement createServiceAgreement(String id, LocalDate startdate, LocalDate enddate, Customer customer, String description, VisitFrequency freq, Hours hours, int duration, int requiredEmployees, List<GeoLocation> geoLocations, Map<String, String> properties, List<ServiceRelation> relations, Version version) {
        return new ServiceAgreementImpl(id, startdate, enddate, customer, description, freq, hours, duration, requiredEmployees, geoLocations, properties, relations, version);
    }

    /**
     * A concurrent set, so addPropertyToCopy can run on any thread while copies iterate it.
     */
    private static Set<String> propertiesToCopy = ConcurrentHashMap.newKeySet();

    static {
        addPropertyToCopy("activitytype");

        addPropertyToCopy("anywhere");
        addPropertyToCopy("parking");
        addPropertyToCopy("notes");
        addPropertyToCopy("lockedByDefault");
    }

    public static void addPropertyToCopy(String propertyId) {
        propertiesToCopy.add(propertyId);
    }

    private static void copyProperties(ServiceAgreement child, Map<String, String> properties) {
        // Outside the PlanAPrivat variant, no extra properties are copied.
        if (Release.getVariant() == Release.Variant.PlanAPrivat) {
            propertiesToCopy.forEach(p -> {
                // Only non-null values are copied, and they overwrite any family-derived value
                // under the same key.
                if (child.getProperty(p) != null) {
                    properties.put(p, child.getProperty(p));
                }
            });
        }
    }

    public static ServiceAgreement copyServiceAgreementChild(ServiceAgreement child, ServiceAgreement parent, String description, boolean replace) {
        Map<String, String> properties = new TreeMap<>();
        ServiceAgreementFamilyUtil.setChildPropertiesByChildAndParent(child, parent, properties, replace);
        copyProperties(child, properties);

        LocalDate startDate;
        // A child copy starts the day after the old child ends, held back to the parent's end: if
        // both end on day D, the copy starts on D, not D+1. A child with no end date gives a copy
        // that starts with the parent.
        if (child.getEndDate() != null) {
            startDate = child.getEndDate().plusDays(1);
            if (parent.getEndDate() != null && startDate.isAfter(parent.getEndDate())) {
                startDate = parent.getEndDate();
            }
        } else {
            startDate = parent.getStartDate();
        }

        // The copy runs to the parent's end date and keeps the child's frequency, hours, duration,
        // required employees, locations and relations.
        return createServiceAgreement(UUID.randomUUID().toString(), startDate, parent.getEndDate(), child.getCustomer(), description,
                child.getVisitFrequency(),
                child.getVisitHours(),
                child.getDuration(),
                child.getRequiredEmployees(),
                child.getGeoLocations(),
                properties,
                child.getRelations(),
                Version.getNullVersion());
    }

    public static ServiceAgreement copyServiceAgreementOrphan(
            ServiceAgreement orphan,
            String description,
            boolean replace) {
        Map<String, String> properties = new TreeMap<>();
        ServiceAgreementFamilyUtil.setOrphanPropertiesByOrphan(orphan, properties, replace);
        copyProperties(orphan, properties);

        LocalDate startDate;
        // An orphan copy starts the day after the orphan ends; otherwise on its start date if that
        // is in the future, and otherwise today. An open-ended orphan that started in the past
        // gives a copy starting today.
        if (orphan.getEndDate() != null) {
            startDate = orphan.getEndDate().plusDays(1);
        } else if (orphan.getStartDate().isAfter(LocalDate.now())) {
            startDate = orphan.getStartDate();
        } else {
            startDate = LocalDate.now();
        }

        // Orphan copies have no end date.
        return createServiceAgreement(UUID.randomUUID().toString(), startDate, null, orphan.getCustomer(), description,
                orphan.getVisitFrequency(),
                orphan.getVisitHours(),
                orphan.getDuration(),
                orphan.getRequiredEmployees(),
                orphan.getGeoLocations(),
                properties,
                orphan.getRelations(),
                Version.getNullVersion());
    }

}
