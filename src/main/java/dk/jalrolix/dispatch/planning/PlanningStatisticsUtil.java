/*
 * Defines the string keys that name properties of planning-operation statistics, covering the
 * operation, its method, employee, routes, timing, visit count and completion reason.
 */
package dk.jalrolix.dispatch.planning;

public class PlanningStatisticsUtil {
    // operation related
    public static final String OPERATION_NAME = "operationName";
    public static final String OPERATION_METHOD = "operationMethod";
    public static final String IS_SINGLE_ROUTE = "isSingleRoute";
    public static final String EMPLOYEE = "employee";
    public static final String OPERATION_ID = "operationId";
    public static final String ROUTES_TO = "routesTo";
    public static final String ROUTES_FROM = "routesFrom";
    public static final String END_TIME = "endTime";
    public static final String START_TIME = "startTime";
    public static final String VISIT_COUNT = "visitCount";

    /**
     * Key for why an operation finished, kept apart from the operation-related keys above.
     */
    public static final String COMPLETION_REASON = "completionReason";



}
