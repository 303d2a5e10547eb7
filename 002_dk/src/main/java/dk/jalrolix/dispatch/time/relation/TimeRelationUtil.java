package dk.jalrolix.dispatch.time.relation;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility class for converting time relation constraints and fulfillments to and from resources.
 *
 * @param <R> the resource on which the time relations can be put (constrained and fulfilled)
 */
public abstract class TimeRelationUtil<R extends AbstractResource> {

    public static final String PROPERTY_TIMERELATION_CONSTRAINT = "timerelationconstraint";
    public static final String PROPERTY_TIMERELATION_FULFILLMENT = "timerelationfulfillment";

    /**
     * These property names are where constraints and fulfillments are stored on a resource.
     */
    @MultiTenantSafe
    public static final ResourceReferenceUtil constraintUtil = new ResourceReferenceUtil(PROPERTY_TIMERELATION_CONSTRAINT);
    @MultiTenantSafe
    public static final ResourceReferenceUtil fulfillmentUtil = new ResourceReferenceUtil(PROPERTY_TIMERELATION_FULFILLMENT);

    /**
     * Keyed by class, so registering again for the same class replaces the earlier handler.
     */
    private Map<Class<? extends AbstractResource>, Function<R, Set<TimeRelationConstraint>>> handlers = new HashMap<>();

    /**
     * Returns the time constraints expressed for the given resource,
     * both those stored on the resource and those provided by registered handlers for its type.
     *
     * @param r the resource (e.g., an order)
     */
    public Set<TimeRelationConstraint> getTimeRelationConstraints(R r) {

        // A null resource gives an empty set, not null.
        Set<TimeRelationConstraint> qualifications = new HashSet<>();
        if (r != null) {
            for (ResourceReference rr : constraintUtil.getResourceReferences(r)) {
                TimeRelationConstraint qr = new TimeRelationConstraint(rr);
                qualifications.add(qr);
            }
            // Each handler registered for the resource's class or one of its supertypes
            // contributes. Its constraints are merged with the stored ones.
            Set<TimeRelationConstraint> temp = handlers.entrySet().stream()
                    .filter(e -> e.getKey().isAssignableFrom(r.getClass()))
                    .map(e -> e.getValue().apply(r))
                    .flatMap(se -> se.stream())
                    .collect(Collectors.toSet());
            qualifications.addAll(temp);
        }
        return qualifications;
    }

    protected void addTimeRelationConstraintHandler(Class<R> type, Function<R, Set<TimeRelationConstraint>> handler) {
        this.handlers.put(type, handler);
    }

    /**
     * Returns the time relations fulfillments described on this resource
     * (<br> - resources being referenced to, and specific types of the relations)
     *
     * @param r a resource, typically representing a reusable resource operation
     */
    public static <R extends AbstractResource> Set<TimeRelationFulfillment> getTimeRelationFulfillments(R r) {
        return fulfillmentUtil.getResourceReferences(r).stream()
                .map(TimeRelationFulfillment::new)
                .collect(Collectors.toSet());
    }

    /**
     * The time relation fulfillment of the resource satisfying the constraint with the given id.
     *
     * @param r        a resource, typically representing a reusable resource operation
     * @param constraintId the id of the {@link TimeRelationConstraint} under consideration
     */
    public static <R extends AbstractResource> Set<TimeRelationFulfillment> getTimeRelationFulfillments(R r, String constraintId) {
        // Matches the constraint id exactly. A set is returned because several fulfillments may
        // share the id.
        return fulfillmentUtil.getResourceReferences(r).stream()
                .map(TimeRelationFulfillment::new)
                .filter(f -> f.getConstraintId().equals(constraintId))
                .collect(Collectors.toSet());
    }

    public static String encodeTimeRelationFulfillments(Collection<TimeRelationFulfillment> references) {
        return ResourceReferenceUtil.encodeResourceReferences(references);
    }

    public static <R extends AbstractResource> boolean changedRelations(R a, R b) {
        // Only fulfillments are compared, and as sets, so their order does not matter.
        return !getTimeRelationFulfillments(a).equals(getTimeRelationFulfillments(b));
    }

    public boolean changedConstraints(R a, R b) {
        // The result includes handler-provided constraints, so a change in a handler's output
        // counts as a change.
        return !getTimeRelationConstraints(a).equals(getTimeRelationConstraints(b));
    }


    public static boolean hasTimeRelations(AbstractResource r) {
        // Only fulfillments count, so a resource that carries only constraints gives false.
        return !getTimeRelationFulfillments(r).isEmpty();
    }

    public static boolean hasTimeRelations(AbstractResource r, String constraintId) {
        return !getTimeRelationFulfillments(r, constraintId).isEmpty();
    }
}
