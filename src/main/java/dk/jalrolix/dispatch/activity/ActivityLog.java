/*
 * Defines a dated activity log tied to a source resource, together with the property names its
 * values are stored under. Source types are turned to and from strings through a fixed table of
 * resource classes keyed by simple name. Route assignments are counted from the route property.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface ActivityLog extends ResourceByDate {

	/**
	 * These are property names, not values: each is a key read with getProperty on the log.
	 */
	public static final String SCHEDULED_WORK_TIME = "scheduledWorktime";
	public static final String AGREED_WORK_TIME = "agreedWorktime";
	public static final String EXTERNAL_WORK_TIME = "externalWorktime";
	public static final String FINAL_WORK_TIME = "finalWorktime";   
	public static final String ROUTE_WORK_TIME = "routeWorktime";
	public static final String REPORTED_WORK_TIME = "reportedWorktime";
	public static final String ASSIGNED_ROUTE = "route";

	public static final String PROPERTY_SOURCETYPE = "sourceType";
	public static final String PROPERTY_ON_DUTYTIME = "onDuty";
	public static final String PROPERTY_DEFAULT_ON_DUTYTIME = "onDutyDefault";
	public static final String TRANSPORT_DISTANCE = "distance";
	public static final String TRANSPORT_TIME = "transportInSeconds";	
	public static final String VISIT_COUNT = "visitcount";
	public static final String VISIT_DURATION = "visitduration";
	
	public static final String ACTIVITY_PROFILE_ROUTE_PROPERTY = "apRoute"; // result of the route optimization
	public static final String ACTIVITY_PROFILE_FINAL_PROPERTY = "apFinal"; // result presented to workforce
	public static final String ACTIVITY_PROFILE_DELTA_PROPERTY = "apDelta"; // delta added to the result from the route optimization
	public static final String ACTIVITY_PROFILE_REGISTRATION_PROPERTY = "apRegistration"; // actual registered time
	
	// list of activies that has been edited
	public static final String EDITED_ACTIVITY_TYPE_TIMES_PROPERTY = "EditedActivityTypeTimes";
	
	/**
	 * Only these seven classes can be encoded or decoded, keyed by simple name. Adding a class
	 * whose simple name repeats one already listed makes toMap throw while the interface
	 * initializes.
	 */
	static final Map<String, Class<? extends AbstractResource>> sourceTypeMap =
		List.of(ResourceGroup.class, Customer.class, Employee.class, Route.class, ServiceAgreement.class, Command.class,
				PlanningSuggestion.class).stream()
			.collect(Collectors.toMap(Class::getSimpleName, Function.identity()));

	/**
	 * Returns the simple name only when the class is one of the seven in the table, so Route.class
	 * gives Route, while null or any other class gives null.
	 */
	public static String encodeSourceType(Class<? extends AbstractResource> sourceType) {
		if (sourceType != null) {
			var id = sourceType.getSimpleName();
			
			if(sourceTypeMap.containsKey(id)) {
				return id;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Inverse of encodeSourceType: Route gives Route.class, while a null or unknown name gives
	 * null.
	 */
	public static Class<? extends AbstractResource> decodeSourceType(String sourceTypeId) {
		return (sourceTypeId != null) ? sourceTypeMap.getOrDefault(sourceTypeId, null) : null;
	}
	
	String getSourceId();
	Class<? extends AbstractResource> getSourceType();
	
	/**
	 * True only when ResourceReferenceUtil finds more than one reference in the route property;
	 * one reference or none gives false.
	 */
	public static boolean isAssignedSeveralRoutes(ActivityLog al) {
		return new ResourceReferenceUtil(ActivityLog.ASSIGNED_ROUTE).getResourceReferences(al).size() > 1;
	}
}
