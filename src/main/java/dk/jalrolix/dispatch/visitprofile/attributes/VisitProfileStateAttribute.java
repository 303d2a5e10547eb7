/*
 * Shows the visit profile state recorded in a customer's activity log as the name of an enum
 * value. Unlike the other visit profile attributes, it ignores the shared static filters.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.attributes.AbstractActivityLogAttribute;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.visitprofile.VisitProfileCommandUtil;

import java.util.Optional;

public class VisitProfileStateAttribute extends AbstractActivityLogAttribute<Customer> {

	public static final String DEFAULT_ID = "visitProfileState";

	private VisitProfileCommandUtil visitProfilecommandUtil = new VisitProfileCommandUtil();

	public VisitProfileStateAttribute(ActivityLogService activityLogService) {
		super(DEFAULT_ID, activityLogService);
	}

	@Override
	public String getAttribute(Customer p) {
		ActivityLog al = getActivityLog(p);
		// A missing activity log or a null state yields null instead of an exception.
		return Optional.ofNullable(al).
                map(visitProfilecommandUtil::getState)
                .map(Enum::toString)
                .orElse(null);
	}
}
