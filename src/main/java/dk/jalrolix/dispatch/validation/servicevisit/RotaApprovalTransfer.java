package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Transfers accepted violations of a rota visit to the service visit created from it, by mapping
 * rota visit violation subtypes to their service visit counterparts.
 */
public class RotaApprovalTransfer {

    /**
     * Rota subtypes missing from this map are never carried over to a service visit.
     */
    private static final Map<SubType, SubType> VISIT_SUBTYPE_BY_ROTA_SUBTYPE = new EnumMap<>(SubType.class);

    static {
        VISIT_SUBTYPE_BY_ROTA_SUBTYPE.put(SubType.RotaVisit_OutsideServiceAgreementHours, SubType.Visit_OutsideServiceAgreementHours);
        VISIT_SUBTYPE_BY_ROTA_SUBTYPE.put(SubType.RotaVisit_BadEmployeeAssignment, SubType.Visit_BadEmployeeAssignment);
        VISIT_SUBTYPE_BY_ROTA_SUBTYPE.put(SubType.RotaVisit_NonPreferredGender, SubType.Visit_NonPreferredGender);
        VISIT_SUBTYPE_BY_ROTA_SUBTYPE.put(SubType.RotaVisit_MissingQualification, SubType.Visit_MissingQualification);
        VISIT_SUBTYPE_BY_ROTA_SUBTYPE.put(SubType.RotaVisit_MissingTimeRelationConstraintFulfillment, SubType.Visit_MissingTimeRelationConstraintFulfillment);
        VISIT_SUBTYPE_BY_ROTA_SUBTYPE.put(SubType.RotaVisit_UnfulfilledTimeRelationConstraint, SubType.Visit_UnfulfilledTimeRelationConstraint);
        VISIT_SUBTYPE_BY_ROTA_SUBTYPE.put(SubType.RotaVisit_OverlapsCustomerVisit, SubType.Visit_OverlapsCustomerVisit);
        VISIT_SUBTYPE_BY_ROTA_SUBTYPE.put(SubType.RotaVisit_DeliveryDays, SubType.Visit_DeliveryDays);
    }

    /**
     * Static helpers only; not instantiable.
     */
    private RotaApprovalTransfer() {}


    /**
     * Seeds violations for a service visit from violations of its rota visit.
     *
     * <p>
     * Every rota violation whose subtype has a visit counterpart above is translated into a {@link Violation}
     * owned by the visit, with the same severity, state and properties.
     * </p>
     *
     * @param visit The service visit.
     * @param rotaVisitViolations Violations on the origin rota visit, may be null.
     * @return The translated visit-level violations.
     */
    public static List<Violation> seedFromRotaViolations(ServiceVisit visit, List<Violation> rotaVisitViolations) {
        // A null input gives an empty list rather than null.
        final List<Violation> seeded = new LinkedList<>();
        if (rotaVisitViolations == null) {
            return seeded;
        }
        // Seeded violations always span just the visit date, whatever range the rota violation
        // had.
        final LocalDate date = visit.getDate();
        for (final Violation rotaViolation : rotaVisitViolations) {
            final var visitSubType = VISIT_SUBTYPE_BY_ROTA_SUBTYPE.get(rotaViolation.getSubType());
            if (visitSubType != null) {
                // Gets a fresh random id, the visit as reference and the null version, so it never
                // shares identity with the rota violation. Severity, state and properties are
                // kept.
                seeded.add(new ViolationImpl(
                        UUID.randomUUID().toString(),
                        visitSubType,
                        rotaViolation.getSeverity(),
                        rotaViolation.getState(),
                        visit.getId(),
                        date,
                        date,
                        rotaViolation.getProperties(),
                        Version.getNullVersion()));
            }
        }
        return seeded;
    }

    /**
     * Resolves the old violations of a newly created service visit that stems from a rota visit: the existing
     * violations plus the {@link ViolationState#Accepted accepted}, non-deleted violations of the rota visit,
     * {@link #seedFromRotaViolations translated} to the visit level.
     *
     * @param service The validation service.
     * @param visit The service visit for which old violations should be fetched.
     * @param existingViolations Violations already known for the visit.
     * @return The existing violations, extended with the transferred rota violations where applicable.
     */
    public static List<Violation> resolveOldViolations(final ValidationService service,
                                                       final ServiceVisit visit,
                                                       final List<Violation> existingViolations) {
        // Only a newly created visit inherits rota violations. Any other version state returns the
        // given list itself.
        if (visit.getVersion().getState() != Version.State.Created) {
            return existingViolations;
        }
        // A null rota id means the visit does not stem from a rota visit.
        final var rotaVisitId = ServiceVisit.getRotaId(visit.getId());
        if (rotaVisitId == null) {
            return existingViolations;
        }
        // Subtypes the visit already has a non-Raised violation for are settled; rota violations of those subtypes are not carried over.
        final Set<SubType> settledSubTypes = EnumSet.noneOf(SubType.class);
        for (final var existing : existingViolations) {
            if (existing.getState() != ViolationState.Raised) {
                settledSubTypes.add(existing.getSubType());
            }
        }
        final List<Violation> transferableRotaViolations = new LinkedList<>();
        // Violations sourced from the rota visit, with deleted ones removed.
        for (final Violation rotaViolation : ResourceUtil.pruneDeleted(service.getResourcesBySource(AbstractResource.class, rotaVisitId))) {
            final var visitSubType= VISIT_SUBTYPE_BY_ROTA_SUBTYPE.get(rotaViolation.getSubType());
            // Several accepted rota violations mapping to the same subtype each produce their own
            // seeded violation.
            if (rotaViolation.getState() == ViolationState.Accepted && visitSubType != null && !settledSubTypes.contains(visitSubType)) {
                transferableRotaViolations.add(rotaViolation);
            }
        }
        // The baseline contains the old violations and the accepted ones transformed to the visit level and with visit as source
        final List<Violation> baseline = new LinkedList<>(existingViolations);
        // Seeding keeps the rota state, so every added entry is Accepted.
        baseline.addAll(RotaApprovalTransfer.seedFromRotaViolations(visit, transferableRotaViolations));
        return baseline;
    }
}
