package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Map;

/**
 * Service for adding resource properties to an activity log. Creates the
 * activity log if a valid source (e.g. a route) and date is specified
 *
 */

public interface ActivityLogService extends ResourceService<ActivityLog>, ResourceByDateService<ActivityLog> {

	public static final String DAYROUTE_ACTIVITY_MODULE_ID = "dk.jalrolix.dispatch.dayrouteactivity";
	public static final String DUTYROSTER_MODULE_ID = "dk.jalrolix.dispatch.dutyroster";
	public static final String TIMEREG_MODULE_ID = "dk.jalrolix.dispatch.timereg";

	/**
	 * The two keys below act as flags by their presence alone.
	 */
	public static final String ACTIVITYLOG_CONFIGURATION_SET = "activitylogConfiguration";
	// Note: existence of this property means use actual, distance for visits
	public static final String USE_ACTUAL_VISIT_TIME = "workTimeByActualVisitTimes";
	// Note: existence of this property means to compute work time with splits 
	// based on time where when the route is not active.
	public static final String SPLIT_WORKTIME_WHEN_INACTIVE = "workTimeSplitWhenInactive";

	/**
	 * ActivityLog can only encode its five mapped source types, so other classes do not round-trip
	 * as a log's source type.
	 */
	ActivityLog getActivityLogBySourceId(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate date);
	void recalcActivityLogBySourceId(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate date);
	/**
	 * @param sourceType  There is currently support for adding properties to activity 
	 *                    logs from the following source types;
	 *                    <ul><li>Route - dayroute.ap = ActivityProfile; 
	 *                    <li>Scheduleable - properties from scheduling and dispatching plan.</ul> 
	 * @param sourceId    id of the source
	 * @param date        date of the activity log
	 * @param properties  (property, value) pairs to add to activity log, e.g. 
	 *                    apFinal = encoded ActivityProfile
	 */
	void addResourceProperties(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate date,
			Map<String, String> properties);
}
