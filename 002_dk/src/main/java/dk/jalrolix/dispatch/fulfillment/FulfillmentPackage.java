/*
 * Holds the visit profile of a service package fulfillment and reports its overall state, which is
 * fixed at unknown whatever the profile holds.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.visitprofile.VisitProfile;

/**
 * Represents the fulfillment state for Service Packages
 */
public class FulfillmentPackage implements Fulfillment {

    public FulfillmentPackage(FulfillmentPackage f) {
        // Shares the source's profile object; the profile itself is not copied.
        this(f.getVisitProfile());
    }    
    
    private VisitProfile durationProfile;    
    
    public FulfillmentPackage(VisitProfile durationProfile) {
        this.durationProfile = durationProfile;
    }
    
    public VisitProfile getVisitProfile() {
        return durationProfile;
    }

    @Override
    public Status getOverallState() {
        return Status.UNKNOWN;
    }
}
