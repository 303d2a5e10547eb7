package dk.jalrolix.dispatch.planning;

import com.google.common.base.Enums;

import dk.jalrolix.dispatch.util.PropertyUtils;

public enum PlanningServiceMode {
	only,
	enabled, 
	disabled;
	
	public static final String PROPERTY_PLANNING_MODE = "dk.jalrolix.dispatch.planning.mode";
	
	public static PlanningServiceMode getMode(PropertyUtils propertyUtil) {
		return Enums.getIfPresent(PlanningServiceMode.class,propertyUtil.getString(PROPERTY_PLANNING_MODE,enabled.name())).or(enabled); 	
	}
}
