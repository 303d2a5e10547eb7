/*
 * Shows how many visits the agreement's frequency specifies, or a dash when that count is not
 * positive.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ServiceAgreementCount extends AbstractResourceAttribute<ServiceAgreement> {
	public static final String DEFAULT_ID = "count";

	public ServiceAgreementCount() {
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		int count = sa.getVisitFrequency().count();
		// Returns an Integer for positive counts and a String otherwise.
		return  count > 0 ? count : "-";
	}
}
