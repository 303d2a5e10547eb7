/*
 * Wraps a visit profile as a package-based fulfillment, whose status is judged against the
 * agreement's service package minute interval.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.visitprofile.VisitProfile;

public class FulfillmentPackage implements Fulfillment {
	
	private VisitProfile durationProfile;
	
	/**
	 * Copy constructor that subclasses use to give the same profile a different display.
	 */
	public FulfillmentPackage(FulfillmentPackage f) {
		this(f.getVisitProfile());
	}

	public FulfillmentPackage(VisitProfile durationProfile) {
		this.durationProfile = durationProfile;
	}

	public VisitProfile getVisitProfile() {
		return durationProfile;
	}

	
}
