/*
 * Reports a visit's allotted time by handing the visit's service agreement to the service
 * agreement attribute, so both show the same value.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAllottedTime;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class VisitAllottedTime extends AbstractResourceAttribute<ServiceVisit> {

	public static final String DEFAULT_ID = "allottedtime";
	
	public VisitAllottedTime() {
		this(DEFAULT_ID);
	}
	
	public VisitAllottedTime(String id) {
		super(id);
	}
	
	@Override
	public Object getAttribute(ServiceVisit v) {
		ServiceAgreement sa = v.getServiceAgreement();
		// A visit without a service agreement gives the empty string; a new
		// ServiceAgreementAllottedTime is created on every call.
		return sa != null ? new ServiceAgreementAllottedTime().getAttribute(sa) : "";
	}
}
