/*
 * Reads the cancellation sub-state stored in the cancelledState property, mapping a missing or
 * unrecognised value to Unknown.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Optional;

public enum VisitCancelledState {
    Suspended, Unknown;
    public static final String PROPERTY_CANCELLED_STATE = "cancelledState";
    public static VisitCancelledState getCancelledState(AbstractResource r) {
        String p = r.getProperty(PROPERTY_CANCELLED_STATE);
        if (p != null) {
            // valueOf is case-sensitive; a value matching no constant prints its stack trace and
            // falls through to Unknown.
            try {
                return VisitCancelledState.valueOf(p);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return Unknown;
    }
    public static boolean isSuspended(ServiceVisit v) {
        return getCancelledState(v) == Suspended;
    }

    // suspended and the service agreement is no longer active on the visit date
    public static boolean isRetired(ServiceVisit v) {
        // A visit without a service agreement is never retired.
        return isSuspended(v) && Optional.ofNullable(v.getServiceAgreement()).map((sa) -> !sa.isActiveOn(v.getDate())).orElse(false);
    }
    
}
