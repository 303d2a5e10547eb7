/*
 * Looks for clashes between a rota visit and the customer's own personal-calendar visits over the
 * next eight weeks. Each personal visit of the customer is matched with the rota visit's
 * occurrence on the same date. A match counts only if that occurrence is still rota-owned and
 * their times overlap. Every clash yields a pair of violations, each pointing at the other visit.
 * The personal-visit ones are written to the shared storage here. The rota-visit ones are
 * returned.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.AbstractValidationStorage;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * This class validates if a rota visit conflicts with a personal visit
 * delegated to a customer.
 * <p>
 * For every overlap found, a {@link SubType#RotaVisit_OverlapsCustomerVisit}
 * violation is returned for the {@link RotaVisit rota visit}, and a
 * {@link SubType#PersonalVisit_OverlapsCustomerVisit} violation is stored for
 * the overlapping personal visit.
 */
public class OverlapsCustomerCalendar extends AbstractRotaVisitValidator {

    private PersonalCalendar personalCalendar;

    private AbstractValidationStorage storage;

    private RouteCalendar routeCalendar;

    public OverlapsCustomerCalendar(RouteCalendar routeCalendar, PersonalCalendar personalCalendar, AbstractValidationStorage storage) {
        this.personalCalendar = personalCalendar;
        this.routeCalendar = routeCalendar;
        this.storage = storage;
    }

    @Override
    public List<Violation> calculate(RotaVisit visit) {
        // The window runs from tomorrow to 56 days ahead, so visits today and beyond eight weeks
        // are ignored.
        LocalDate from = LocalDate.now().plusDays(1);
        LocalDate to = LocalDate.now().plusDays(56);
        // Only the customer's personal visits are fetched, and tentative ones are excluded.
        List<ServiceVisit> externals = personalCalendar.getResourcesBySource(Customer.class, visit.getCustomerId(), from, to, TentativeFilter.exclude);
        List<Violation> overlaps = new LinkedList<>();
        // Create violations for the overlapping personal visits.
        List<Violation> violations = externals.stream().filter(external -> {
            // The occurrence id is built from the rota visit id and the personal visit's date.
            // Tentative occurrences are included here, unlike the lookup above.
            ServiceVisit actual = routeCalendar.getResource(ServiceVisit.getComposedId(visit.getId(), external.when().getLocalDate()), TentativeFilter.include);
            // An occurrence that has left rota ownership is not counted, even if its times
            // overlap.
            boolean overlap = actual != null && actual.getCurrentOwner() == ServiceVisit.Origin.Rota && external.when().overlaps(actual.when());
            if (overlap) {
                // Adding to the rota-side list inside the filter keeps the two lists in step: each
                // overlapping personal visit adds exactly one rota-side violation here and one
                // personal-side violation after the map.
                overlaps.add(newViolation(SubType.RotaVisit_OverlapsCustomerVisit, visit.getId(), external.getDate(), external.getDescription(), external.getId()));
            }
            return overlap;
        }).map(external -> newViolation(SubType.PersonalVisit_OverlapsCustomerVisit, external.getId(), external.getDate(), external.getDescription(), visit.getId())).collect(Collectors.toList());
        // Store the violations of the personal visits
        violations.forEach(v -> {
            try {
                // Each personal-side violation is stored keyed by its origin reference, with false
                // as the flag.
                storage.updateSingleViolation(v.getOriginReferenceId(), v, false);
            } catch (Exception ex) {
                // A failed store is only printed. The remaining stores and the returned rota-side
                // violations still go ahead.
                ex.printStackTrace();
            }
        });
        // Return the violations of the rota visit
        return overlaps;
    }

    /**
     * The violation carries the personal visit's description under "notes" and an encoded
     * reference to the other visit under "overlappingVisit", so either side can point to its
     * counterpart.
     */
    protected Violation newViolation(SubType subtype, String refId, LocalDate from, String note, String overlappingVisit) {
        TreeMap<String, String> prop = new TreeMap<>();
        prop.put("notes", note);
        prop.put("overlappingVisit", ResourceReferenceUtil.encodeResourceReference(new ResourceReference(overlappingVisit)));
        return new ViolationImpl(subtype, refId, from, prop);
    }

}
