/*
 * Computes, for one date, the on-duty time ranges of a set of periods per resource group and
 * renders them as text lines. Each period is filed under each of its group ids, or under
 * NO_RESOURCEGROUP when it has none. A period counts as on or off duty according to the activity
 * type whose id is in its "onDuty" property. Off-duty ranges from all periods are subtracted from
 * each group's on-duty ranges. The groups are then ordered by their first range, and each range is
 * printed with the group name.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DutyRosterUtil {

    /**
     * Key for periods without a resource group; lines under it carry no group suffix.
     */
    public static final String NO_RESOURCEGROUP = "!NO_RESOURCEGROUP!";

    private ResourceProvider<ActivityType> activityTypeService;
    private ResourceProvider<ResourceGroup> resourceGroupService;
    protected PropertySetValue<Integer> nightshiftOverlap;

    public DutyRosterUtil(ResourceProvider<ActivityType> activityTypeService, PropertyService propertyService, ResourceProvider<ResourceGroup> resourceGroupService) {
        this.activityTypeService = activityTypeService;
        this.resourceGroupService = resourceGroupService;
        // Night shift overlap read from server configuration with 60 as default, passed to
        // onThisDay with NIGHT_SHIFT_END and read through getValue on each use.
        this.nightshiftOverlap = PropertySetValueMonitor.getIntegerValueMonitor(propertyService, "serverconfiguration", "curaSyncDutyRosterNightshiftOverlap", 60);
    }

    public Map<String, List<When>> getWhensByResourceGroup(Collection<ActiveResourceInactivePeriod> periods, LocalDate date) {
        Map<String, List<ActiveResourceInactivePeriod>> periodsByResourceGroup = new HashMap<>();
        periods.stream().forEach(period -> {
            Set<String> ids = ResourceGroupUtil.getGroupIds(period);
            // Without the marker, periods lacking groups would be filed nowhere and yield no
            // hours.
            if (ids.isEmpty()) {
                ids = new HashSet<>();
                ids.add(NO_RESOURCEGROUP);
            }

            for (String rGroupId : ids) {
                List<ActiveResourceInactivePeriod> periodsById = periodsByResourceGroup.get(rGroupId);
                if (periodsById == null) {
                    periodsById = new LinkedList<>();
                    periodsByResourceGroup.put(rGroupId, periodsById);
                }
                periodsById.add(period);
            }
        });
        // Off-duty ranges are pooled from all periods regardless of group, so an off-duty period
        // filed under one group also removes time from every other group. Periods with no
        // resolvable type count as neither on nor off duty.
        Collection<When> absent = periods.stream().filter(this::isOffDuty).map(p -> p.onThisDay(date, When.NIGHT_SHIFT_END, nightshiftOverlap.getValue())).filter(w -> w != null).collect(Collectors.toList());
        Map<String, List<When>> hoursByResourceGroup = new HashMap<>();
        periodsByResourceGroup.entrySet().stream().forEach(e -> {
            Collection<When> present = e.getValue().stream().filter(this::isOnDuty).map(p -> p.onThisDay(date, When.NIGHT_SHIFT_END, nightshiftOverlap.getValue())).filter(w -> w != null).collect(Collectors.toList());
            // Each group's entry is its on-duty ranges minus all absent ranges, and is kept even
            // when nothing remains; empty groups are dropped later by the sort.
            List<When> hours = When.subtract(present, absent);
            hoursByResourceGroup.put(e.getKey(), hours);
        });
        return hoursByResourceGroup;
    }

    private List<String> getResourceGroupIdsSortedByWhens(Map<String, List<When>> whensByResourceGroup) {
        List<String> resourceGroupIdsSortedByWhens = new LinkedList<>(whensByResourceGroup.keySet().stream().filter(id -> !whensByResourceGroup.get(id).isEmpty()).collect(Collectors.toList()));
        // Groups without any When are left out, as they yield no lines; the rest are ordered by
        // comparing their first entries.
        Collections.sort(resourceGroupIdsSortedByWhens, (a, b) -> whensByResourceGroup.get(a).get(0).compareTo(whensByResourceGroup.get(b).get(0)));
        return resourceGroupIdsSortedByWhens;
    }

    /**
     * A range w in group "g1" named "Team A" becomes w's toString followed by ": Team A". Under
     * NO_RESOURCEGROUP the range has no suffix, and a group that is not found, or has no name,
     * gets ": " followed by an empty name.
     */
    public List<String> getSortedWhensWithResourceGroupName(Map<String, List<When>> whens) {
        LinkedList<String> sortedWhensWithResourceGroupName = new LinkedList<>();
        List<String> sortedIds = getResourceGroupIdsSortedByWhens(whens);
        sortedIds.stream().forEach(id -> {
            whens.get(id).forEach(w -> {
                String resourceGroupName = getResourceGroupName(id);
                resourceGroupName = id.equals(NO_RESOURCEGROUP) ? "" : ": " + resourceGroupName;
                sortedWhensWithResourceGroupName.add(w + resourceGroupName);
            });
        });
        return sortedWhensWithResourceGroupName;
    }

    private String getResourceGroupName(String resourceGroupId) {
        String name = "";
        if (!NO_RESOURCEGROUP.equals(resourceGroupId)) {
            ResourceGroup rg = resourceGroupService.getResource(resourceGroupId);
            name = rg != null && rg.getName() != null ? rg.getName() : "";
        }
        return name;
    }

    /**
     * A period whose "onDuty" id is missing or unknown is false here and in isOnDuty.
     */
    public boolean isOffDuty(ActiveResourceInactivePeriod p) {
        ActivityType type = getActivityType(p);
        return type != null ? type.isOffDuty() : false;
    }

    public boolean isOnDuty(ActiveResourceInactivePeriod p) {
        ActivityType type = getActivityType(p);
        return type != null ? !type.isOffDuty() : false;
    }

    private ActivityType getActivityType(ActiveResourceInactivePeriod p) {
        String id = p.getProperty("onDuty");
        return id != null ? activityTypeService.getResource(id) : null;
    }
}
