/*
 * Static helpers that read and write the state property and test whether a proposed property map
 * would flip it. Inactive-period storage is passed on to one shared DateAnnotatedResourceUtil
 * bound to the inactivePeriods property key.
 */
package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;

import org.json.JSONArray;

/**
 * Utility class for determining the active state of resources. Active state is
 * stored in the "state" property. The value INACTIVE is interpreted as the
 * inactive state. All other values (including non-existing values) indicate the
 * active state of the resource.
 *
 */
public class ActiveResourceUtil {

    /**
     * This one static instance serves every caller and holds only the property key.
     */
    @MultiTenantSafe
    private static DateAnnotatedResourceUtil util = new DateAnnotatedResourceUtil(ActiveResourceInactivePeriod.PROPERTY_ID);

    public static boolean changedState(ActiveResource before, AbstractResource after) {
        return isChangingState(before, after.getProperties());
    }

    /**
     * The result is true only when the current state and the proposed state differ. Example: an
     * active resource with a proposed state of "inactive" gives true ^ false = true. A map without
     * the state key counts as active.
     */
    public static boolean isChangingState(ActiveResource active, Map<String, String> properties) {
        boolean before = active.isActive();
        String p = properties.get(ActiveResource.PROPERTY_STATE);
        boolean after = (p == null || !p.equals(ActiveResource.INACTIVE));
        return before ^ after;
    }

    public static void setActiveStateProperty(Map<String, String> properties, boolean active) {
        properties.put(ActiveResource.PROPERTY_STATE, getActivePropertyValue(active));
    }

    /**
     * Active is written as the empty string, not as a removed key; isActive reads that as active.
     */
    public static String getActivePropertyValue(boolean active) {
        return (active ? "" : ActiveResource.INACTIVE);
    }

    /**
     * Returns true if AbstractResource is active.
     *
     */
    public static boolean isActive(AbstractResource r) {
        String p = r.getProperty(ActiveResource.PROPERTY_STATE);
        return (p == null || !p.equals(ActiveResource.INACTIVE));
    }

    /**
     * Compares the stored JSON text, not the parsed periods, so the same periods written in a
     * different order count as a change.
     */
    public static boolean changedInactivePeriods(ActiveResource before, AbstractResource after) {
        return util.changedAnnotatedPeriods(before, after);
    }

    public static SortedSet<ActiveResourceInactivePeriod> getInactivePeriods(AbstractResource r) {
        return util.getAnnotatedPeriods(r);
    }

    /**
     * Returns the reason of the first matching period in sort order, or null if no period covers
     * the date.
     */
    public static String getInactiveState(ActiveResource r, LocalDate d) {
        return DateAnnotatedResourceUtil.getAnnotation(r, d);
    }

    public static SortedSet<ActiveResourceInactivePeriod> getInactivePeriodsFromJSON(String json) {
        return DateAnnotatedResourceUtil.getAnnotatedPeriodsFromJSON(json);
    }

    public static JSONArray getInactivePeriodsPropertyAsJSON(Collection<ActiveResourceInactivePeriod> periods) {
        return DateAnnotatedResourceUtil.getAnnotatedPeriodsPropertyAsJSON(periods);
    }

    /**
     * An empty collection stores a null value under the key instead of removing it.
     */
    public static void setInactivePeriodsProperty(Map<String, String> properties, Collection<ActiveResourceInactivePeriod> periods) {
        util.setAnnotatedPeriodsProperty(properties, periods);
    }

}
