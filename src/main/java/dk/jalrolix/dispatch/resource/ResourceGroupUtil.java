/*
 * Reads and writes a resource's group membership, held in the "rgroup" property as comma-separated
 * group ids, and uses it to filter resources against a set of allowed groups. It also walks group
 * ancestry through a service and formats group names for display, marking hidden groups.
 */
package dk.jalrolix.dispatch.resource;

import com.google.common.base.Strings;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ResourceGroupUtil {

    public static String getGroupProperty(AbstractResource r) {
        String p = r.getProperty("rgroup");
        return Strings.nullToEmpty(p);
    }

    public static Set<String> getGroupIds(AbstractResource r) {
        String p = r.getProperty("rgroup");
        return (p != null) ? decodeGroupIds(p) : Collections.emptySet();
    }

    /**
     * split drops trailing empty strings, so "a,b," gives {a, b}, but an empty string gives a set
     * holding one empty id; duplicates collapse.
     */
    public static Set<String> decodeGroupIds(String encoding) {
        return (encoding != null) ? new HashSet<>(Arrays.asList(encoding.split(","))) : Collections.emptySet();
    }

    public static String encodeGroupIds(AbstractResource r) {
        return encodeGroupIds(getGroupIds(r));
    }

    /**
     * Drops null and empty ids and returns null, not an empty string, when none remain; ["a", "",
     * "b"] gives "a,b".
     */
    public static String encodeGroupIds(Collection<String> groups) {
        String s = groups
                .stream()
                .filter(Objects::nonNull)
                .filter(g -> !g.isEmpty())
                .collect(Collectors.joining(","));

        return s.isEmpty() ? null : s;
    }

    public static String encodeGroupIdsFromResourceReference(Collection<ResourceReference> groups) {
        String s = groups
            .stream()
            .filter(Objects::nonNull)
            .map(ResourceReference::getReferenceId)
            .collect(Collectors.joining(","));

        return s.isEmpty() ? null : s;
    }


    /**
     * Stores null under "rgroup" when no non-empty ids are given.
     */
    public static void setGroupIds(Map<String, String> properties, Collection<String> groups) {
        properties.put("rgroup", encodeGroupIds(groups));
    }
    public static void setGroupIds(Map<String, String> properties, String... groups) {
        setGroupIds(properties, Arrays.asList(groups));
    }

    /**
     * Appends without removing duplicates or empty ids and never stores null: "a" plus "b", "c"
     * becomes "a,b,c"; with no current value and no ids it stores an empty string.
     */
    public static void addGroupIds(Map<String, String> properties, String... groups) {
        StringBuffer sb = new StringBuffer();
        String current = properties.get("rgroup");
        if (current != null) {
            sb.append(current);
        }
        for (String g : groups) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(g);
        }
        properties.put("rgroup", sb.toString());
    }

    /* Filtering functions */
    public static <T extends AbstractResource> List<T> filterResources(Collection<? extends T> list, Set<String> groups) {
        List<T> filtered = new LinkedList<>();
        for (T r : list) {
            if (filterAcceptsResources(r, groups)) {
                filtered.add(r);
            }
        }
        return filtered;
    }

    public static boolean filterAcceptsResources(AbstractResource r, Set<String> groups) {
        Set<String> memberOf = getGroupIds(r);
        return filterAcceptsResources(memberOf, groups);
    }

    /**
     * A resource with no groups passes every filter; otherwise it needs at least one id in common
     * with groups.
     */
    public static boolean filterAcceptsResources(Set<String> memberOf, Set<String> groups) {
        return memberOf.isEmpty() || matches(memberOf, groups);
    }

    /**
     * Determine if two objects have the same resource groups.
     */
    public static boolean sameGroups(AbstractResource a, AbstractResource b) {
        // Set equality, so order and repeated ids in the property do not matter.
        return (Objects.equals(getGroupIds(a), getGroupIds(b)));
    }

    /* Private helper functions */
    private static boolean matches(Set<String> memberOf, Set<String> g2) {
        return !Collections.disjoint(memberOf, g2);
    }


    /**
     * Follows child's parent ids through the service until it reaches parent's id (true, also when
     * both are the same group) or a group with no parent or an id the service cannot resolve
     * (false).
     */
    public static boolean isParent(ResourceGroupService resourceGroupService, ResourceGroup parent, ResourceGroup child) {
        if (child == null) {
            return false;
        }
        if (Objects.equals(parent.getId(), child.getId())) {
            return true;
        }
        if (child.getParentId() == null) {
            return false;
        }

        return isParent(resourceGroupService, parent, resourceGroupService.getResource(child.getParentId()));
    }

    public static String getNameHidden(ResourceGroup rg, AttributeTranslater translater) {
        if (rg.isHidden()) {
            // Falls back to the literal "hidden" when no translater is given.
            String hidden = (translater != null) ? translater.translate("hidden") : "hidden";
            return rg.getName() + " (" + hidden + ")";
        } else {
            return rg.getName();
        }
    }

    public static String getNames(Set<String> groups, ResourceProvider<ResourceGroup> resourceGroupService, AttributeTranslater hiddenTranslater) {
        // Ids the service does not resolve appear as the raw id; order follows the set's
        // iteration.
        return groups.stream().map(
                g -> {
                    ResourceGroup rg = resourceGroupService.getResource(g);
                    return rg != null ? getNameHidden(rg,hiddenTranslater)  : g;
                })
                .collect(Collectors.joining(", "));
    }


}
