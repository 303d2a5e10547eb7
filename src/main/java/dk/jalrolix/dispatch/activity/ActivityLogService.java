package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Map;

/**
 * Activity logs can be looked up generically, by date, or by the (resource type, resource id,
 * date) triple.
 */
public interface ActivityLogService extends ResourceService<ActivityLog>, ResourceByDateService<ActivityLog> {

  /**
   * Identifier of the day-route activity module.
   */
  public static final String DAYROUTE_ACTIVITY_MODULE_ID = "dk.jalrolix.dispatch.dayrouteactivity";
  /**
   * Configuration set for activity log service.
   */
  public static final String ACTIVITYLOG_CONFIGURATION_SET = "activitylogConfiguration";

  /**
   * Key for configuration property for deciding how to calculate work time for employees.
   */
  public static final String USE_ACTUAL_VISIT_TIME = "workTimeByActualVisitTimes";

  /**
   * Key for configuration property for deciding how to split work time for employees.
   */
  public static final String SPLIT_WORKTIME_WHEN_INACTIVE = "workTimeSplitWhenInactive";

  /**
   * Configuration property for configuring whether the activity log service should remove duplicates of activitylogs on
   * date.
   */
  public static final String ACTIVITYLOGSERVICE_REMOVE_DUPLICATES = "dk.jalrolix.dispatch.activitylog.removeduplicates";

  /**
   * Retrieves the activity log based on date and resource ID.
   *
   * @param resourceType the resource type class e.g. Employee.class.
   * @param resourceId   the resource ID e.g. employee ID
   * @param date         the date
   * @return the activity log
   */
  ActivityLog getActivityLogBySourceId(Class<? extends AbstractResource> resourceType, String resourceId,
      LocalDate date);

  /**
   * Recalculates the activity log based on a resource type a resource ID. See also {@link ActivityLog}.
   *
   * @param resourceType the resource type class e.g. Employee.class.
   * @param resourceId   the resource ID e.g. employee ID
   * @param date         the date
   */
  void recalcActivityLogBySourceId(Class<? extends AbstractResource> resourceType, String resourceId, LocalDate date);

  /**
   * Add resource properties for resource
   *
   * @param resourceType the resource type class e.g. Employee.class.
   * @param resourceId   the resource ID e.g. employee ID
   * @param date         the date
   * @param properties map of properties.
   */
  void addResourceProperties(Class<? extends AbstractResource> resourceType, String resourceId, LocalDate date,
      Map<String, String> properties);

}
