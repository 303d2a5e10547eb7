/*
 * Counts the employees in a customer's filtered visit profile and colours the cell when that count
 * reaches or nears the customer's goal. A private goal attribute supplies the goal, and getStatus
 * compares it with the count. The goal status attribute reuses getStatus.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.awt.Color;
import java.util.Optional;

public class VisitProfileEmployeeCountAttribute extends AbstractVisitProfileAttribute {

	public static final String DEFAULT_ID = "visitProfileEmployeeCount";
	
	/**
	 * Own goal attribute instance. It reads the same static filters, so the goal matches the
	 * groups and part of day behind the count.
	 */
	private VisitProfileGoalAttribute goalAttribute;

	public VisitProfileEmployeeCountAttribute(VisitProfileProvider visitProfileProvider,
			PropertyService propertyService, ResourceProvider<ResourceGroup> resourceGroupService,
			ActivityLogService activityLogService) {
		super(DEFAULT_ID, visitProfileProvider, activityLogService);
		goalAttribute = new VisitProfileGoalAttribute(visitProfileProvider, propertyService, resourceGroupService, activityLogService);
	}

	@Override
	public Class<?> getAttributeClass() {
		return Integer.class;
	}

	@Override
	public Integer getAttribute(Customer p) {
		// Null when there is no filtered profile, so the cell stays empty rather than showing 0.
		return Optional.ofNullable(getVisitProfile(p.getId())).map(profile -> profile.getEmployees().size())
				.orElse(null);
	}

	@Override
	public Color getBackgroundColor(Customer c) {
		Fulfillment.Status status = getStatus(c);
		// Only OVER and UNDER get a status colour; a null status falls back to the inherited
		// colour.
		if (Fulfillment.Status.OVER.equals(status) || Fulfillment.Status.UNDER.equals(status)) {
			return Fulfillment.getStatusColor(status);
		}
		return super.getBackgroundColor(c);
	}

	// OVER when the employee count exceeds the goal, UNDER when it is within 10% below it
	protected Fulfillment.Status getStatus(Customer c) {
		Double goal = goalAttribute.getAttribute(c);
		// A goal of 0, which the goal attribute returns when no selected group has a goal, skips
		// the comparison and yields null. Example with goal 10: a count of 11 gives OVER and 10
		// gives UNDER. A count of 9 gives null, because 9.0 < 9 is false.
		if (goal > 0) {
			Integer s = getAttribute(c);
			if (s != null) {
				if (goal < s) {
					return Fulfillment.Status.OVER;
				} else if (goal*0.9 < s) {
					return Fulfillment.Status.UNDER;
				}
			}
		}
		return null;
	}
}
