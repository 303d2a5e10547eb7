package dk.jalrolix.dispatch.validation.impl;

import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.TimedResource;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Utility for calculating if a TimedResource has its TimedRelationConstraints
 * satisfied.
 *
 * Based on that a violation is computed and optionally returned. Uses the
 * configured missing and unfulfilled subtypes to determine the type of
 * violation.
 */
public class TimeRelationFulfilledUtil<R extends TimedResource> {

    protected final Logger log = Logger.getLogger(this.getClass().getName());

    private ResourceProviderGetResource<R> resourceService;
    private TimeRelationUtil<R> timeRelationUtil;
    private SubType missingSubtype;
    private SubType unfulfilledSubtype;

    /**
     * Create an instance for getting time relation violations of a time
     * resource.
     *
     * @param resourceService The resource service to use for finding resources
     * related to the visit.
     * @param missingSubtype The subtype of the violation in case there are no
     * fulfillments of a time relation constraint.
     * @param unfulfilledSubtype The subtype of the violation in case the
     * fulfillment of a time relation constraint is not satisfied.
     * @param timeRelationUtil The utility to use for getting the time relation
     * constraints of a visit.
     */
    public TimeRelationFulfilledUtil(ResourceProviderGetResource<R> resourceService, SubType missingSubtype, SubType unfulfilledSubtype, TimeRelationUtil<R> timeRelationUtil) {
        this.resourceService = resourceService;
        this.missingSubtype = missingSubtype;
        this.unfulfilledSubtype = unfulfilledSubtype;
        this.timeRelationUtil = timeRelationUtil;
    }

    /**
     * Calculate time relation violations of the given visit
     *
     * @param visit the visit
     * @param date the date to associate with the violation.
     * @return the list of violations found, possibly empty.
     * @throws Exception error computing the list of {@link Violation}s.
     */
    public List<Violation> calculate(R visit, LocalDate date) throws Exception {
        List<Violation> violations = new LinkedList<Violation>();

        Set<TimeRelationConstraint> constraints = timeRelationUtil.getTimeRelationConstraints(visit);
        if (!constraints.isEmpty()) {
            // Collectors.toMap throws IllegalStateException if two constraints share an id, so
            // constraint ids must be unique per visit.
            Map<String, TimeRelationConstraint> constraintMap = constraints.stream()
                    .collect(Collectors.toMap(TimeRelationConstraint::getId, Function.identity()));

            // Only demander-side fulfillments count here. Two demander fulfillments for the same
            // constraint id also make toMap throw.
            Map<String, TimeRelationFulfillment> demanderMap = TimeRelationUtil.getTimeRelationFulfillments(visit).stream()
                    .filter(TimeRelationFulfillment::isDemander)
                    .collect(Collectors.toMap(TimeRelationFulfillment::getConstraintId, Function.identity()));
            // At most one "missing" violation is raised per visit, however many constraints lack a
            // demander fulfillment.
            if (!demanderMap.keySet().containsAll(constraintMap.keySet())) {
                Violation vi = new ViolationImpl(missingSubtype, visit.getId(), date);
                violations.add(vi);
            }

            // Stops at the first unfulfilled constraint, so at most one "unfulfilled" violation is
            // added. Fulfillments whose constraint is unknown are logged and skipped.
            for (TimeRelationFulfillment fulfillment : demanderMap.values()) {
                if (!constraintMap.containsKey(fulfillment.getConstraintId())) {
                    log.severe("Fulfillment references a non-existant time relation constraint");
                    continue;
                }
                TimeRelationConstraint constraint = constraintMap.get(fulfillment.getConstraintId());
                if (!checkFulfillment(constraint, visit.when(), fulfillment)) {
                    Violation vi = new ViolationImpl(unfulfilledSubtype, visit.getId(), date);
                    violations.add(vi);
                    break;
                }
            }
        }

        return violations;
    }

    /**
     * Only ServiceAgreement references are checked. Any other reference type, or a fulfiller the
     * resource service cannot find, counts as fulfilled.
     */
    protected boolean checkFulfillment(TimeRelationConstraint constraint, When when, TimeRelationFulfillment fulfillment) {
        if (constraint.getReferenceType() == TimeRelationConstraint.ReferenceType.ServiceAgreement) {
            String otherVisitId = fulfillment.getReferenceId();
            TimedResource fulfiller = this.resourceService.getResource(otherVisitId);
            if (fulfiller != null) {
                TimeRelationConstraint.RequiredState requiredState = constraint.getRequiredState();
                int fulfillerTime;
                // A Completed requirement compares the fulfiller's end time; any other state
                // compares its start time.
                if (requiredState == TimeRelationConstraint.RequiredState.Completed) {
                    fulfillerTime = fulfiller.when().getTo();
                } else {
                    fulfillerTime = fulfiller.when().getFrom();
                }
                TimeRelationConstraint.RelativeTo relativeTo = constraint.getRelativeTo();
                int demanderTime;
                if (relativeTo == TimeRelationConstraint.RelativeTo.Start) {
                    demanderTime = when.getFrom();
                } else {
                    demanderTime = when.getTo();
                }

                // Null bounds are open. Example: demander from 600 relative to Start, earliest
                // -120, latest -30: the fulfiller time must lie in 480..570.
                return Optional.ofNullable(constraint.getEarliest()).map(e -> fulfillerTime >= demanderTime + e.intValue())
                        .orElse(true)
                        && Optional.ofNullable(constraint.getLatest()).map(l -> fulfillerTime <= demanderTime + l.intValue())
                                .orElse(true);
            }
        }
        return true;
    }
}
