package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.TimedResource;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Sorts timed resources into a coherent order<br>
 * 1. Within a family the parent precedes its children, and children are sorted in the parent's candidate children order<br>
 * 2. Distinct families are sorted by the 'when' of their head of family<br>
 * 3. Ties are broken by the head of family id
 * @see ServiceVisitFamilyUtil
 * @see ResourceFamilyUtil
 *
 */
public class TimedResourceComparator implements Comparator<TimedResource> {

    /**
     * Keyed by parent id. When a parent id appears twice, the first one wins.
     */
    private final Map<String, TimedResource> parentMap;
    /**
     * Holds, per parent id, the ids of its candidate children in order. Null references are
     * skipped, and a duplicate parent id keeps the last list.
     */
    private final Map<String, List<String>> childOrder;

    public static<V extends TimedResource> List<V> sort(List<V> visits) {
        return visits.stream().sorted(new TimedResourceComparator(visits)).toList();
    }

    /**
     * Initialises based on set of visits
     * @param visits, not remove families
     */
    public TimedResourceComparator(Collection<? extends TimedResource> visits) {
        parentMap = visits.stream()
            .filter(ResourceFamilyUtil::isParent)
            .collect(Collectors.toMap(AbstractResource::getId, Function.identity(), (a, b) -> a));
        childOrder = parentMap.values().stream()
            .filter(v -> ServiceVisitFamilyUtil.getCandidateChildrenIds(v) != null)
            .collect(Collectors.toMap(
                AbstractResource::getId, 
                v -> ServiceVisitFamilyUtil.getCandidateChildrenIds(v).stream()
                    .filter(Objects::nonNull)
                    .map(ResourceReference::getReferenceId)
                    .collect(Collectors.toList()),
            (a, b) -> b));

    }

    /**
     * Get parent if child and the parent is among the visits, else self
     * @param v
     */
    private TimedResource getHeadOfFamilyId(TimedResource v) {
        // A child whose parent is not among the visits is ordered by its own 'when'.
        return ResourceFamilyUtil.isChild(v) ? parentMap.getOrDefault(ResourceFamilyUtil.getParentId(v), v) : v;
    }

    /**
     * Order on items with a 'when' to be performed for the specified visit
     * @param v1, not null
     * @param v2, not null
     */
    @Override
    public int compare(TimedResource v1, TimedResource v2) {
        int i; // temp return variable
        // Identical ids fall through to the head-of-family tie-break, which also yields 0.
        if (v1.getId().equals(v2.getId())) {
            i = 0;
        }
        else if (ResourceFamilyUtil.sameFamily(v1, v2)) {
            // Inside a family the non-child (the parent) comes first.
            if (!ResourceFamilyUtil.isChild(v1)) {
                return -1; // 1 is not a child
            }
            if (!ResourceFamilyUtil.isChild(v2)) {
                return 1; // 1 is a child, 2 is not
            }
            // Siblings are ordered by their position in the parent's candidate list; an id that is
            // absent gets index -1. Without a list they tie.
            i = Optional.ofNullable(childOrder.get(ResourceFamilyUtil.getParentId(v1)))
                .map(children -> children.indexOf(v1.getId())-children.indexOf(v2.getId()))
                .orElse(0);
        } else {
            // Different families are ordered by the 'when' of their heads, so children move with
            // their parent.
            i = getHeadOfFamilyId(v1).when().compareTo(getHeadOfFamilyId(v2).when());
        }
        // Ties are broken by head-of-family id so that the order does not depend on input order.
        if (i==0) {
            return ServiceVisitFamilyUtil.getHeadOfFamilyId(v1).compareTo(ServiceVisitFamilyUtil.getHeadOfFamilyId(v2));
        }
        return i;
    }

}
