package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum ActivityLogApprovalStatus {
	Deleted, Pending, ReadyForApproval, Approved, ApprovedAndReported;
	
	/**
	 * A missing or unrecognised status text is read as Pending.
	 */
	public static ActivityLogApprovalStatus getStatus(AbstractResource r) {
		var p = r.getProperty("status");
		try {
			return p != null ? ActivityLogApprovalStatus.valueOf(p) : ActivityLogApprovalStatus.Pending;
		} catch (IllegalArgumentException ex) {
			return Pending;
		}
	}	
	
	public static Map<String, String> setStatus(Map<String, String> propertyMap, ActivityLogApprovalStatus status) {
		if(propertyMap == null) {
			propertyMap= new HashMap<String, String>();
		}
		// Pending is stored as a null value, matching the default getStatus returns when the
		// property is absent.
		propertyMap.put("status", status != Pending ? status.name() : null);
		return propertyMap;
	}
	
	/**
	 * Set approval status based on change in final activity profile. 
	 * @param al A possibly updated activity log
	 * @param propertyUpdateMap the properties that is about to be updated (or was updated).
	 */
	public static void setApprovalStatus(ActivityLog al, Map<String, String> propertyUpdateMap) {
		// An ApprovedAndReported log is never changed here, and a null log counts as not approved.
		// Only a non-empty apFinal that differs from the stored one sets ReadyForApproval.
		// propertyUpdateMap must not be null.
		if(al == null || getStatus(al) != ActivityLogApprovalStatus.ApprovedAndReported) {
			String newFinal = propertyUpdateMap.get(ActivityLog.ACTIVITY_PROFILE_FINAL_PROPERTY);
			String oldFinal = al != null ? al.getProperty(ActivityLog.ACTIVITY_PROFILE_FINAL_PROPERTY) : null;
			if (newFinal != null && !newFinal.isEmpty() && !Objects.equals(oldFinal, newFinal)) {
				setStatus(propertyUpdateMap, ActivityLogApprovalStatus.ReadyForApproval);
			}
		}
		
	}
}
