/*
 * Exposes external worktime for an activity log as text, with an HTML tooltip listing the log's
 * inactive periods as times per resource group. The value comes from WorktimeUtilBasis. The
 * tooltip passes the inactive periods through a DutyRosterUtil built once in the constructor.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.DutyRosterUtil;
import dk.jalrolix.dispatch.activity.WorktimeUtilBasis;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class ActivityLogExternalWorktime extends AbstractPropertyAttribute<ActivityLog> {

    public static String DEFAULT_ID = "externalWorktime";

    /**
     * Built once per attribute from the three services and reused for every tooltip.
     */
    private DutyRosterUtil dutyRosterUtil;

    public ActivityLogExternalWorktime(ResourceProvider<ActivityType> activityTypeService, PropertyService propertyService, ResourceProvider<ResourceGroup> groupService) {
        // Uses "externalWorktime" both as the attribute id and as the property key.
        super(DEFAULT_ID, "externalWorktime");
        dutyRosterUtil = new DutyRosterUtil(activityTypeService, propertyService, groupService);
    }
    @Override
    public Class<?> getAttributeClass() {
        // Reported as String because getAttribute always returns text: a joined When list or an
        // empty string.
        return String.class;
    }

    @Override
    public String getToolTipText(ActivityLog r) {
        return getToolTipText(dutyRosterUtil, r);
    }


    
    /**
     * Static so another attribute can build the same tooltip with its own DutyRosterUtil.
     */
    public static String getToolTipText(DutyRosterUtil dutyRosterUtil, ActivityLog r) {
        SortedSet<ActiveResourceInactivePeriod> periods = ActiveResourceUtil.getInactivePeriods(r);
        // Groups the inactive periods into When lists per resource group for the log's date. An
        // empty map returns null, so no tooltip is shown.
        Map<String, List<When>> whens = dutyRosterUtil.getWhensByResourceGroup(periods, r.getDate());
        if (whens.isEmpty()) return null;
        StringBuffer tip = new StringBuffer();
        tip.append ("<html>");
        // Each sorted entry, which includes its resource group name, becomes one HTML paragraph
        // inside the html wrapper.
        dutyRosterUtil.getSortedWhensWithResourceGroupName(whens).forEach( w-> tip.append ("<p>" + w + "</p>"));
        tip.append ("</html>");
        return tip.toString();
    }

    @Override
    public Object getAttribute(ActivityLog r) {
        List<When> v = WorktimeUtilBasis.getExternalWorktime(r);
        // A null list becomes an empty string instead of null.
        return (v!=null) ? When.whenListToString(v) : "";
    }

}
