/*
 * Checks a service visit against the non-tentative personal calendar entries of its customer on
 * the same date. For each entry that overlaps it, a violation against that personal visit is
 * written to storage at once. A single summary violation for the service visit is returned,
 * listing the overlapping entries' descriptions. The per-entry violations are a side effect of
 * calculate, not part of its result.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.AbstractValidationStorage;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Rule which triggers if a service visit time overlaps with a customer calendar entry
 * 
 */
public class OverlapsCustomerCalendar extends AbstractServiceVisitValidator {

    // Injected
    private PersonalCalendar personalCalendar;
    private AbstractValidationStorage storage;

    public OverlapsCustomerCalendar(PersonalCalendar personalCalendar, 
            AbstractValidationStorage storage) {
        this.personalCalendar = personalCalendar;
        // Used to store violations for the overlapping personal visits
        this.storage = storage;
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        // The same date is passed as both start and end, so only that one day is searched, and
        // tentative entries are left out.
        List<ServiceVisit> visits = personalCalendar.getResourcesBySource(Customer.class,
                visit.getCustomerId(), visit.getDate(), visit.getDate(), TentativeFilter.exclude);

        // Each violation here belongs to the personal visit: its id is the ref id, its description
        // is the notes, and the service visit is the overlapping reference.
        List<Violation> violations = visits.stream()
                .filter(external -> external.when().overlaps(visit.when()))
                .map(external -> newViolation(SubType.PersonalVisit_OverlapsCustomerVisit, external.getId(),
                        getDate(visit), external.getDescription(), visit.getId()))
                .collect(Collectors.toList());

        // Update validation in personal visits
        violations.forEach(v -> {
            try {
                // Each personal-visit violation is stored on its own. A failure is printed and the
                // loop goes on, so one failed write does not stop the rest or change the result.
                storage.updateSingleViolation(v.getOriginReferenceId(), v, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // When there is no overlap, an empty immutable list is returned and nothing was stored.
        if (violations.isEmpty()) {
            return Collections.emptyList();
        }
        // The notes of all personal-visit violations are joined with ", ", for example two
        // overlapping entries give "Doctor, Lunch".
        String reason = violations.stream().map(v -> v.getProperty("notes"))
                .collect(Collectors.joining(", "));

        // In the summary violation, the overlapping reference points to the service visit itself.
        return Arrays.asList(newViolation(SubType.Visit_OverlapsCustomerVisit, visit.getId(),
                getDate(visit), reason, visit.getId()));
    }

    /**
     * Creates a violation with the notes and a reference to the overlapping visit
     */
    protected Violation newViolation(SubType subtype, String refId, LocalDate from,
            String note, String overlappingVisit) {
        // The notes and the encoded reference to the overlapping visit are carried as string
        // properties of the violation.
        TreeMap<String, String> prop = new TreeMap<>();
        prop.put("notes", note);
        prop.put("overlappingVisit", ResourceReferenceUtil
                .encodeResourceReference(new ResourceReference(overlappingVisit)));
        return new ViolationImpl(subtype, refId, from, prop);
    }

}
