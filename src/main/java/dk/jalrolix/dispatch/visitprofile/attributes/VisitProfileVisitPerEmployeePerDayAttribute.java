/*
 * Gives visits per employee per day for a customer's filtered visit profile, truncated to two
 * decimals. Returns null when there is no profile or no employees.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.util.Optional;

public class VisitProfileVisitPerEmployeePerDayAttribute extends AbstractVisitProfileAttribute {

	public static final String DEFAULT_ID = "visitProfileVisitPerEmployeePerDay";

	public VisitProfileVisitPerEmployeePerDayAttribute(VisitProfileProvider visitProfileProvider, ActivityLogService activityLogService) {
		super(DEFAULT_ID, visitProfileProvider, activityLogService);
	}

	@Override
	public Class<?> getAttributeClass() {
		return Double.class;
	}

	@Override
	public Double getAttribute(Customer c) {
		return Optional.ofNullable(getVisitProfile(c.getId())).map(profile -> {
			int employees = profile.getEmployees().size();
			if (employees > 0) {
				// Example: 25 visits by 4 employees over 3 days give 2500/12 = 208 in int
				// arithmetic, then 208/100. = 2.08. The day count is multiplied into the divisor
				// before the division.
				int visits = profile.getVisitCount(null);
				// integer division truncates to two decimals
				return (100*visits/(employees*profile.getDays()))/100.;
			}
			return null;
		}).orElse(null);
	}


}
