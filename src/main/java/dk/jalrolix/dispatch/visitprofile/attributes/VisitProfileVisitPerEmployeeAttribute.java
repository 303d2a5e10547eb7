/*
 * Gives visits per employee for a customer's filtered visit profile, truncated rather than rounded
 * to one decimal. Returns null when there is no profile or no employees.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.util.Optional;

public class VisitProfileVisitPerEmployeeAttribute extends AbstractVisitProfileAttribute {

	public static final String DEFAULT_ID = "visitProfileVisitPerEmployee";

	public VisitProfileVisitPerEmployeeAttribute(VisitProfileProvider visitProfileProvider, ActivityLogService activityLogService) {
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
			// Zero employees returns null, which also avoids a division by zero.
			if (employees > 0) {
				// Example: 7 visits and 3 employees give 70/3 = 23 in int arithmetic, then 23/10.
				// = 2.3, whereas 7/3 is 2.333.
				int visits = profile.getVisitCount(null);
				// integer division truncates to one decimal
				return (10*visits/employees)/10.;
			}
			return null;
		}).orElse(null);
	}
}
