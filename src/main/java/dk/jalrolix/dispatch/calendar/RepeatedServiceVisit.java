/*
 * Turns a rota or service visit into a repeat generator and manages per-date overrides stored in a
 * resource's properties. Each override is kept under a key made of ON_DATE_PREFIX plus the date,
 * and getDateSpecificPropertyDates reads those keys back into dates. getDateSpecificProperties
 * decodes the override for one date and rewrites time-relation, slave and master references so
 * that each points at the occurrence on that same date, with getDateSpecificReference composing
 * the ids. Implementations supply the dates a visit occurs on and the concrete or deleted visit
 * for a given date.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.impl.DefaultRepeatedVisit;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A repeated service visit. A repeated service visit can generate specific service visits on a specific date.
 */
public interface RepeatedServiceVisit extends ServiceVisit {
    /**
     * As an interface field it is implicitly public, static and final;
     * getDateSpecificPropertyDates uses it to report keys whose date part fails to parse.
     */
    Logger log = Logger.getLogger(RepeatedServiceVisit.class.getName());

    /**
     * Both factory overloads wrap their argument in a DefaultRepeatedVisit, so callers get a
     * repeat generator from either a service visit or a rota visit.
     */
    static RepeatedServiceVisit createRepeatedVisit(ServiceVisit rv) {
        return new DefaultRepeatedVisit(rv);
    }

    static RepeatedServiceVisit createRepeatedVisit(RotaVisit rv) {
        return new DefaultRepeatedVisit(rv);
    }

    /**
     * Wraps the rota visit and asks it for the deleted form of its occurrence on the given date,
     * without needing any of the lookup services.
     */
    static ServiceVisit getDeletedServiceVisit(RotaVisit current, LocalDate date) {
        return RepeatedServiceVisit.createRepeatedVisit(current).getDeletedServiceVisit(date);
    }

    List<WhenDate> getWhens(LocalDate fromDate, LocalDate toDate);

    ServiceVisit getServiceVisit(LocalDate date, ResourceProviderGetResource<ServiceAgreement> sas, RouteService routeService, ResourceProviderGetResource<ServiceVisit> serviceVisitService, RotaVisitFamilyUtil rotaFamilyUtil);

    ServiceVisit getServiceVisit(LocalDate date, ResourceProviderGetResource<ServiceAgreement> sas, RouteService routeService, ResourceProviderGetResource<ServiceVisit> serviceVisitService, RotaVisitFamilyUtil rotaFamilyUtil, DayRouteService dayRouteService);

    ServiceVisit getDeletedServiceVisit(LocalDate date);

    /**
     * Key prefix for a property holding the overrides of one date; getDateSpecificPropertiesId
     * appends the formatted date, and getDateSpecificPropertyDates strips the prefix off again.
     */
    public static final String ON_DATE_PREFIX = "onDate_";

    /**
     * Builds the property map that the occurrence on onThisDate should use. It starts from the
     * decoded override stored under that date's key, if there is one, and then rewrites references
     * to other repeated visits so that they point at their occurrence on the same date.
     */
    static Map<String, String> getDateSpecificProperties(AbstractResource r, LocalDate onThisDate) {
        String onDateJSON = r.getProperties().get(RepeatedServiceVisit.getDateSpecificPropertiesId(onThisDate));
        Map<String, String> properties = new TreeMap<>();

        // With no override stored for this date the map starts empty, and only the reference
        // entries below can end up in it.
        if (onDateJSON != null) {
            properties.putAll(ResourceUtil.decodeProperties(onDateJSON));
        }

        if (TimeRelationUtil.hasTimeRelations(r)) {
            Set<TimeRelationFulfillment> current = TimeRelationUtil.getTimeRelationFulfillments(r);
            Set<TimeRelationFulfillment> updated = current.stream()
                    .map(f -> getDateSpecificReference(f, onThisDate, id -> new TimeRelationFulfillment(id, f.getConstraintId(), f.getPart())))
                    .collect(Collectors.toSet());

            String encoded = TimeRelationUtil.encodeTimeRelationFulfillments(updated);
            properties.put("timerelationfulfillment", encoded);
        }

        if (SlaveVisitRule.isMasterVisit(r)) {
            Set<ResourceReference> current = SlaveVisitRule.getSlaves(r);
            Set<ResourceReference> updated = current.stream()
                    .map(f -> getDateSpecificReference(f, onThisDate, id -> new ResourceReference(id, Map.of())))
                    .collect(Collectors.toSet());

            String encoded = ResourceReferenceUtil.encodeResourceReferences(updated);
            properties.put("slaveVisits", encoded);
        }

        // A slave visit has a single master, so only the reference id of its date-specific form is
        // stored, as plain text rather than an encoded set.
        if (SlaveVisitRule.isSlaveVisit(r)) {
            ResourceReference current = new ResourceReference(SlaveVisitRule.getMasterVisit(r));
            ResourceReference updated = getDateSpecificReference(current, onThisDate, id -> new ResourceReference(id, Map.of()));

            properties.put("masterVisit", updated.getReferenceId());
        }

        // Update time relations
        Optional.ofNullable(encodeDateSpeficicResourceReferences(onThisDate,
                TimeRelationUtil.getTimeRelationFulfillments(r),
                (f, id) -> new TimeRelationFulfillment(id, f.getConstraintId(), f.getPart())))
                .ifPresent(encoded -> properties.put("timerelationfulfillment", encoded));

        // Update slave visits
        Optional.ofNullable(encodeDateSpeficicResourceReferences(onThisDate,
                SlaveVisitRule.getSlaves(r),
                (f, id) -> new ResourceReference(id, Map.of())))
                .ifPresent(encoded -> properties.put("slaveVisits", encoded));

        return properties;
    }

    /**
     * Maps every reference through getDateSpecificReference and encodes the result. It returns
     * null for an empty set, so the Optional callers leave the map entry as it is.
     */
    private static <F extends ResourceReference> String encodeDateSpeficicResourceReferences(LocalDate onThisDate, Set<F> current, BiFunction<F, String, F> newRef) {
        if (current.isEmpty()) {
            return null;
        }

        Set<F> updated = current.stream()
                .map(f -> getDateSpecificReference(f, onThisDate, id -> newRef.apply(f, id)))
                .collect(Collectors.toSet());

        String encoded = ResourceReferenceUtil.encodeResourceReferences(updated);
        return encoded;
    }

    /**
     * A reference id that already carries a rota date (the form id@dd-MM-yy, see
     * ServiceVisit.getRotaDate) points at one occurrence and is kept. Otherwise newRef builds a
     * reference to the composed id, so "r1" becomes "r1@" followed by onThisDate formatted as
     * dd-MM-yy.
     */
    private static <F extends ResourceReference> F getDateSpecificReference(F f, LocalDate onThisDate, Function<String, F> newRef) {
        if (ServiceVisit.getRotaDate(f.getReferenceId()) != null) {
            // This is a fixed relation, this is a relation from one, calendar visit to another calendar visit
            return f;
        }
        String id = ServiceVisit.getComposedId(f.getReferenceId(), onThisDate);
        return newRef.apply(id);
    }

    /**
     * Collects the dates that have overrides by stripping ON_DATE_PREFIX from matching keys. A key
     * whose remainder won't parse is logged at SEVERE and skipped, so one bad key does not break
     * the whole lookup.
     */
    static Set<LocalDate> getDateSpecificPropertyDates(AbstractResource r) {
        return r.getProperties().keySet().stream()
                .filter(key -> key.startsWith(ON_DATE_PREFIX))
                .map(key -> {
                    try {
                        return DateFormatter.parseDateOnly(key.substring(ON_DATE_PREFIX.length()));
                    } catch (Exception e) {
                        log.log(Level.SEVERE, "Could not parse date, encoding=" + key, e);
                        return null;
                    }
                }).filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * The formatting here must stay matched with the parsing in getDateSpecificPropertyDates, or
     * stored overrides will no longer be found by date.
     */
    static String getDateSpecificPropertiesId(LocalDate date) {
        return ON_DATE_PREFIX + DateFormatter.formatDateOnly(date, "-");
    }

}
