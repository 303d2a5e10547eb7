package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.planning.impl.PlanningJob;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Collection;
import java.util.List;

/**
 * A measure reduces one planning result to a single integer. R is the resource type and V is the
 * visit type it is computed over.
 */
public interface PlanningMeasure<R extends AbstractResource, V>
{

    /**
     * @return true if this measure might be used
     */
    boolean enabled();

    /**
     * Calculates this planning measure
     *
     * @param profile The planning profile used by the planning service
     * @param resources resources used
     * @param originalVisits input visits
     * @param plannedVisits planned visits
     * @param stashedVisits visits that were stashed
     * @return the value of the measure
     */
    int calculate(PlanningProfile profile, Collection<R> resources, List<V> originalVisits, List<V> plannedVisits, List<V> stashedVisits);

    /**
     * The measure as the text stored on the planning suggestion; the number itself unless a
     * measure describes its result otherwise.
     */
    default String calculate(PlanningJob<?, ?> planningJob, Collection<R> resources, List<V> originalVisits, List<V> plannedVisits, List<V> stashedVisits) {
        return Integer.toString(calculate(planningJob.getProfile(), resources, originalVisits, plannedVisits, stashedVisits));
    }

}
