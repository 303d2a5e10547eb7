/*
 * Keeps a duty day's approval state in its status property. Reading falls back to Pending. Updates
 * are marked ReadyForApproval when their final activity changes.
 */
package dk.jalrolix.dispatch.dutyroster;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum DutyDayApprovalStatus {
    Deleted, Pending, ReadyForApproval, Approved, ApprovedAndReported;
    
    public static DutyDayApprovalStatus getStatus(AbstractResource r) {
        String p = r.getProperty("status");
        try {
            // A missing value reads as Pending. So does any string that is not exactly a constant
            // name, since valueOf is case-sensitive and rejects, for example, "approved".
            return (p != null) ? DutyDayApprovalStatus.valueOf(p) : Pending;
        } catch (IllegalArgumentException ex) {
            return Pending;
        }
    }
    
    public static Map<String,String> setStatus(Map<String,String> propertyMap, DutyDayApprovalStatus status) {
        if (propertyMap == null)
            propertyMap = new HashMap<>();
        
        // Pending is written as a null value, so an absent property and Pending read the same. A
        // null map is replaced by a new HashMap, which callers only receive through the return
        // value.
        propertyMap.put("status", status != Pending ? status.name() : null);
        return propertyMap;
    }

    /**
     * Writes ReadyForApproval into propertyUpdateMap when its apFinal is non-empty and differs
     * from the resource's current apFinal. A null al counts as having no apFinal, so any non-empty
     * new value marks it. propertyUpdateMap must not be null.
     */
    public static void setApprovalStatus(AbstractResource al, Map<String, String> propertyUpdateMap) {
        // referenced duty roster is already reported and hence need not be approved again
        if (al == null || getStatus(al) != ApprovedAndReported) {
            String newFinal = propertyUpdateMap.get("apFinal");
            String  oldFinal = al != null ? al.getProperty("apFinal") : null;
            // set status if final activity of new and old disagree and new is non-empty
            if (newFinal != null && !newFinal.isEmpty() && !Objects.equals(oldFinal, newFinal)) {
                setStatus(propertyUpdateMap, ReadyForApproval);
            }
        }
    }
}
