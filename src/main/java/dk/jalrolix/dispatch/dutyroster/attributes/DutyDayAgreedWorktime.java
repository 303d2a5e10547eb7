/*
 * Shows a duty day's agreed worktime as a two-part value that pairs the scheduled intervals with
 * the agreed intervals. For employees on an external duty roster it also supplies a tooltip built
 * by DutyDayExternalWorktime.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.activity.DutyRosterUtil;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ComposedAttributeValue;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

public class DutyDayAgreedWorktime extends AbstractPropertyAttribute<DutyDay> {

	public final static String DEFAULT_ID = "agreedWorktime";
	private WorktimeAgreedUtil util;
	private DutyRosterUtil dutyRosterUtil;
	
	public DutyDayAgreedWorktime(ResourceProvider<Employee> employeeService,
			ResourceProvider<ActivityType> activityTypeService,
			PropertyService propertyService,
			ResourceProvider<ResourceGroup> resourceGroupService) {
		super("agreedWorktime", DEFAULT_ID);
		this.util = new WorktimeAgreedUtil(employeeService, null);
		this.dutyRosterUtil = new DutyRosterUtil(activityTypeService, propertyService, resourceGroupService);
	}

	@Override
	public Class<?> getAttributeClass() {		
		// Callers receive the two-part ComposedAttributeValue built in getAttribute rather than a
		// plain string.
		return ComposedAttributeValue.class;
	}
	
	@Override
	public String getToolTipText(DutyDay dd) {		
		// Without external worktime there is no tooltip, signalled by null.
		return util.useExternalWorktime(dd) ? 
				DutyDayExternalWorktime.getToolTipText(dutyRosterUtil, dd) : null;
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		// A missing list becomes an empty string, so the composed value always has both parts.
		final List<When> scheduled = WorktimeFinalUtil.getScheduledWorktime(dd);
		final List<When> agreed = util.getAgreedWorktime(dd);
		final String scheduledText = scheduled != null ? When.whenListToString(scheduled) : "";
		final String agreedText = agreed != null ? When.whenListToString(agreed) : "";
		return new ComposedAttributeValue(scheduledText, agreedText );
	}

}
