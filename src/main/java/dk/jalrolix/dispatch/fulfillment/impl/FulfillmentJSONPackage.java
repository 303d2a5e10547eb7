/*
 * Builds a package fulfillment from the visit profile stored in an activity log. It uses no JSON
 * of its own and serves as the ServicePackage branch of FulfillmentJSON.decode. A new
 * visit-profile encoder is created for each instance.
 */
package dk.jalrolix.dispatch.fulfillment.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentPackage;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfilePackageEncoder;

public class FulfillmentJSONPackage {
	private VisitProfilePackageEncoder visitProfilePackageEncoder;

	public FulfillmentJSONPackage(PropertyService propertyService) {
		this.visitProfilePackageEncoder = new VisitProfilePackageEncoder(propertyService);
	}

	public Fulfillment decode(ServiceAgreement sa, ActivityLog al) {
		VisitProfile vp = visitProfilePackageEncoder.getVisitProfile(al, true);
		return new FulfillmentPackage(vp);
	}

}
