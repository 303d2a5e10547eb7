/*
 * Shows a visit's description, joined with ", " by the family helper and cut to a fixed maximum
 * length.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;

public class VisitServiceDescription extends AbstractResourceAttribute<ServiceVisit> {

	private int maxLength;
	private ServiceVisitFamilyUtil util;

	public VisitServiceDescription(int maxLength,
			ResourceByDateProvider<ServiceVisit> resourceByDateService) {
		super("description");
		this.maxLength = maxLength;
		this.util = new ServiceVisitFamilyUtil(resourceByDateService);
	}

	@Override
	public String getAttribute(ServiceVisit v) {
		String d = util.getDescription(v, ", ");
		// Only text strictly shorter than maxLength passes unchanged: with maxLength 10, a
		// 10-character text becomes its 10 characters plus "...", 13 in all.
		return d.length() < maxLength ? d
				: d.subSequence(0, maxLength) + "...";
	}
}
