/*
 * Shows a duty day's reported worktime as a three-part value that puts the scheduled, agreed and
 * reported intervals side by side.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ComposedAttributeValue;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

public class DutyDayReportedWorktime extends AbstractPropertyAttribute<DutyDay> {
	
	public final static String DEFAULT_ID = "reportedWorktime";

	private WorktimeAgreedUtil util;
	
	public DutyDayReportedWorktime(ResourceProvider<Employee> employeeService) {
		super("reportedWorktime", DEFAULT_ID);
		this.util = new WorktimeAgreedUtil(employeeService, null);
	}

	@Override
	public Class<?> getAttributeClass() {		
		// Callers receive the three-part ComposedAttributeValue built in getAttribute rather than
		// a plain string.
		return ComposedAttributeValue.class;
	}
	
	@Override
	public Object getAttribute(DutyDay dd) {
		// Each list is converted on its own and a null list becomes an empty string. The composed
		// value therefore always has three parts, even when some worktimes are unknown.
		final List<When> scheduled = WorktimeFinalUtil.getScheduledWorktime(dd);
		final List<When> agreed = util.getAgreedWorktime(dd);
		final List<When> reported = util.getReportedWorktime(dd);
		final String scheduledText = scheduled != null ? When.whenListToString(scheduled) : "";
		final String agreedText = agreed != null ? When.whenListToString(agreed) : "";
		final String reportedText = reported != null ? When.whenListToString(reported) : "";
		return new ComposedAttributeValue(scheduledText, agreedText, reportedText);
	}

}
