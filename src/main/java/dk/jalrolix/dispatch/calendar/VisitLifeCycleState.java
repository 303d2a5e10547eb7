/*
 * Life-cycle state of a visit, stored by name under the state property, plus feature switches
 * about completed visits. Reading a visit treats a missing state as Accepted, but reading a raw
 * property map returns null, so callers of the map form must handle null.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum VisitLifeCycleState {

    New, Accepted, Rejected, Completed, Cancelled, Tentative, Unplanned;
    public static final String PROPERTY_ID = "state";
    public static final String FEATURE_ID_ALLOW_UPDATE_OF_COMPLETED = "allowUpdateOfCompletedVisits";
    public static final String FEATURE_ID_ALLOW_COMPLETED_WITH_NO_EMPLOYEE = "allowCompletedVisitsWithNoEmployee";
    
    protected static final Logger log = Logger.getLogger(VisitLifeCycleState.class.getName());
    
    public static boolean allowUpdateOfCompletedVisits(PropertyService propertyService) {
        return getAllowUpdateOfCompletedVisitsMonitor(propertyService).isEnabled();
    }

    public static FeatureConfigurationMonitor getAllowUpdateOfCompletedVisitsMonitor(PropertyService propertyService) {
        FeatureConfigurationMonitor m = propertyService.getFeatureMonitor(FEATURE_ID_ALLOW_UPDATE_OF_COMPLETED);
        // Both feature monitors are enabled by default in every release variant except the one
        // tested here, where the monitor keeps its own default.
        if (Release.getVariant() != Release.Variant.CuraPlan) {
            m.enableByDefault(true);
        }
        return m;
    }

    public static FeatureConfigurationMonitor getAllowCompletedVisitsWithNoEmployee(PropertyService propertyService) {
        FeatureConfigurationMonitor m = propertyService.getFeatureMonitor(FEATURE_ID_ALLOW_COMPLETED_WITH_NO_EMPLOYEE);
        if (Release.getVariant() != Release.Variant.CuraPlan) {
            m.enableByDefault(true);
        }
        return m;
    }

    public static void setState(Map<String, String> prop, VisitLifeCycleState state) {
        prop.put(PROPERTY_ID, state.name());
    }

    public static void resetState(Map<String, String> prop) {
        // Stores null under the key rather than removing it, so getState on the map then returns
        // null.
        prop.put(PROPERTY_ID, null);
    }

    public static VisitLifeCycleState getState(ServiceVisit v) {
        String p = v.getProperty(PROPERTY_ID);
        return p != null ? getState(p) : Accepted; // default is accepted
    }

    public static VisitLifeCycleState getState(Map<String, String> prop) {
        String p = prop.get(PROPERTY_ID);
        return p != null ? getState(p) : null;
    }
    
    public static VisitLifeCycleState getState(String state) {
        // Exact constant names come first; an all-uppercase form such as CANCELLED is accepted
        // next; anything else is logged and yields null, which matches no state in the checks
        // below.
        try {
            return valueOf(state);
        } catch (IllegalArgumentException ex) {
            for (VisitLifeCycleState s : VisitLifeCycleState.values()) {
                if (s.name().toUpperCase().equals(state)) {
                    return s;
                }
            }
            log.log(Level.WARNING, "Some client is using a wrong format=" + state + ", message=" + ex.getMessage());
            return null;
        }
    }

    public static boolean changedCancelledState(ServiceVisit prev, ServiceVisit updated) {
        VisitLifeCycleState p = prev != null ? getState(prev) : null;
        VisitLifeCycleState u = getState(updated);
        // True only when exactly one side is Cancelled: a new visit with no previous version that
        // is Cancelled counts, while Cancelled to Cancelled does not.
        return (p == Cancelled || u == Cancelled) && p != u;
    }

    public static boolean changedState(ServiceVisit prev, ServiceVisit updated) {
        // A missing previous visit is compared as Accepted, so creating an Accepted visit is not a
        // change.
        VisitLifeCycleState p = prev != null ? getState(prev) : Accepted; // default is accepted
        VisitLifeCycleState u = getState(updated);
        return p != u;
    }

    public static boolean isCancelled(ServiceVisit v) {
        VisitLifeCycleState s = getState(v);
        return s == Cancelled;
    }
    
    public static boolean isCompleted(ServiceVisit v) {
        VisitLifeCycleState s = getState(v);
        return s == Completed;
    }

    public static boolean isAccepted(ServiceVisit v) {
        VisitLifeCycleState s = getState(v);
        return s == Accepted;
    }
    
    public static boolean isNew(ServiceVisit v) {
        VisitLifeCycleState s = getState(v);
        return s == New;
    }

    public static boolean notCompletedOnTime(ServiceVisit visit) {
        // Only Calendar-owned visits still open count. The end time on the visit's day must lie
        // more than 30 minutes (1000 * 60 * 30 ms) before now, so a visit ending at 10:00 counts
        // as late only after 10:30.
        return visit.getCurrentOwner() == ServiceVisit.Origin.Calendar
                && getState(visit) != VisitLifeCycleState.Cancelled
                && getState(visit) != VisitLifeCycleState.Completed
                && visit.when().onThisDay(visit.when().getTo()).before(new Date(new Date().getTime() - (1000L * 60L * 30L)));
    }

}
