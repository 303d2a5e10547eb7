/*
 * Gives the visit count of a customer's visit profile after the shared resource group, part of day
 * and date filters are applied.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.util.Optional;

public class VisitProfileVisitCountAttribute extends AbstractVisitProfileAttribute {

	public static final String DEFAULT_ID = "visitProfileVisitCount";

	public VisitProfileVisitCountAttribute(VisitProfileProvider visitProfileProvider, ActivityLogService activityLogService) {
		super(DEFAULT_ID, visitProfileProvider, activityLogService);
	}

	@Override
	public Class<?> getAttributeClass() {
		return Integer.class;
	}

	@Override
	public Integer getAttribute(Customer p) {
		// A missing profile, or unset filters, map to null rather than 0, so the cell stays blank.
		return Optional.ofNullable(getVisitProfile(p.getId())).map(profile -> profile.getVisitCount(null)).orElse(null);
	}
}
