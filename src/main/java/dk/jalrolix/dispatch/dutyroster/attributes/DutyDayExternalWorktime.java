/*
 * Exposes a duty day's external worktime as a text attribute, plus an HTML tooltip built from the
 * day's inactive periods. The attribute value is the stored worktime list joined by
 * When.whenListToString. The tooltip takes the day's inactive periods, groups them by resource
 * group for the day's date, then sorts and names each group. The only state is the DutyRosterUtil
 * built in the constructor, which the tooltip methods use.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.activity.DutyRosterUtil;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.WorktimeUtilBasis;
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

public class DutyDayExternalWorktime extends AbstractPropertyAttribute<DutyDay> {
	
	public static final String DEFAULT_ID = "externalWorktime";

	/**
	 * Created once from the three constructor services and used only to build tooltips.
	 */
	private DutyRosterUtil dutyRosterUtil;
	
	public DutyDayExternalWorktime(ResourceProvider<ActivityType> activityTypeService,
			PropertyService propertyService,
			ResourceProvider<ResourceGroup> resourceGroupService) {
		super("externalWorktime", DEFAULT_ID);
		this.dutyRosterUtil = new DutyRosterUtil(activityTypeService, propertyService, resourceGroupService);
	}
	
	@Override
	public Class<?> getAttributeClass() {		
		return String.class;
	}
	
	@Override
	public String getToolTipText(DutyDay dd) {
		return getToolTipText(dutyRosterUtil, dd);
	}
	
	
	/**
	 * Static so DutyDayAgreedWorktime can reuse it. Builds one HTML paragraph per resource-group
	 * entry from the day's inactive periods.
	 */
	public static String getToolTipText(final DutyRosterUtil dutyRosterUtil, 
			final DutyDay dd) {
		final SortedSet<ActiveResourceInactivePeriod> periods = ActiveResourceUtil.getInactivePeriods(dd);
		// Keys are resource-group strings, and each maps to the When values that fall on this
		// day's date.
		final Map<String, List<When>> whens = dutyRosterUtil.getWhensByResourceGroup(periods, dd.getDate());
	    // No entries gives null rather than an empty html block.
	    if(whens.isEmpty()) {
	    	return null;
	    }
    	final StringBuffer tip = new StringBuffer();
    	tip.append("<html>");
    	// Each sorted entry becomes its own paragraph through its string form, so two entries a
    	// and b give <html><p>a</p><p>b</p></html>.
    	dutyRosterUtil.getSortedWhensWithResourceGroupName(whens)
			.forEach(w -> tip.append("<p>" +w +"</p>"));
    	tip.append("</html>");
    	return tip.toString();
	}
	
	@Override
	public Object getAttribute(DutyDay dd) {
		// A null list becomes an empty string below instead of null.
		final List<When> v = WorktimeUtilBasis.getExternalWorktime(dd);
		// Shows only the stored externalWorktime. An empty string when it is absent.
		return v != null ? When.whenListToString(v) : "";
	}

}
