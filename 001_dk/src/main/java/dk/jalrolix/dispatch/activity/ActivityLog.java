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

/**
 * A dated resource logging activity for one source resource, named by getSourceType and
 * getSourceId.
 */
public interface ActivityLog extends ResourceByDate {
  /**
   * Property key under which route references are stored; isAssignedSeveralRoutes counts the
   * references under this key.
   */
  public static final String ASSIGNED_ROUTE = "route";

  /**
   * Property holding the encoded source type of the activity log.
   */
  public static final String PROPERTY_SOURCETYPE = "sourceType";

  public static final String TRANSPORT_DISTANCE = "distance";
  public static final String TRANSPORT_TIME = "transportInSeconds";
  public static final String VISIT_COUNT = "visitcount";
  public static final String VISIT_DURATION = "visitduration";

  /**
   * Property storing the activity profile based on the route.
   */
  public static final String ACTIVITY_PROFILE_ROUTE_PROPERTY = "apRoute";

  /**
   * Property storing the final activity profile taking into account route, contract, and edits.
   */
  public static final String ACTIVITY_PROFILE_FINAL_PROPERTY = "apFinal";

  /**
   * Property storing the activity profile based on the registrations.
   */
  public static final String ACTIVITY_PROFILE_REGISTRATION_PROPERTY = "apRegistration";

  /**
   * Property storing information on edited activity times when the employee edits some of the activity times.
   */
  public static final String EDITED_ACTIVITY_TYPE_TIMES_PROPERTY = "EditedActivityTypeTimes";

  /**
   * The supported source types, keyed by their simple class name.
   */
  public final static Map<String, Class<? extends AbstractResource>> sourceTypeMap = List.of(ResourceGroup.class,
      Customer.class, Employee.class, Route.class, ServiceAgreement.class, Command.class, PlanningSuggestion.class)
      .stream().collect(Collectors.toMap(Class::getSimpleName, Function.identity()));

  /**
   * Encodes a given class into an internal id.
   *
   * @param sourceType to be encoded.
   * @return the encoded source type e.g. "Customer", or null if the source type is not supported
   */
  public static String encodeSourceType(Class<? extends AbstractResource> sourceType) {
    // A null class encodes to null rather than throwing.
    if (sourceType != null) {
      String id = sourceType.getSimpleName();
      // Only the simple name is checked, so any class whose simple name matches a supported type
      // encodes to that name.
      return sourceTypeMap.containsKey(id) ? id : null;
    }
    return null;
  }

  /**
   * Decodes the internal id for the source type back to a class.
   *
   * @param sourceTypeId the encoded source type field e.g. "Customer"
   * @return the source type class e.g. Customer.class
   */
  public static Class<? extends AbstractResource> decodeSourceType(String sourceTypeId) {
    // Null or unknown ids decode to null; callers must handle a missing type.
    return sourceTypeId != null ? sourceTypeMap.getOrDefault(sourceTypeId, null) : null;
  }

  /**
   * @return the source ID e.g. employee ID.
   */
  String getSourceId();

  /**
   * @return the resource type e.g. employee, route etc.
   */
  Class<? extends AbstractResource> getSourceType();

  /**
   * @param al the activity log to be checked
   *
   * @return true if the activity log is assigned to several routes
   */
  static boolean isAssignedSeveralRoutes(ActivityLog al) {
    // True only for two or more route references; none or one gives false.
    return new ResourceReferenceUtil(ASSIGNED_ROUTE).getResourceReferences(al).size() > 1;
  }
}
