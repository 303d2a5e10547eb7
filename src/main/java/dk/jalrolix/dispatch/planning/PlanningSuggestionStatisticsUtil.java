package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderIdUtil;
import dk.jalrolix.dispatch.planning.impl.PlanningSuggestionImpl;

import java.util.Collection;
import java.util.Set;

/**
 * Static utility functions for creation of statistics from planning suggestions.
 */
public class PlanningSuggestionStatisticsUtil
{
	/**
	 * Property id of command id.
	 */
	public static final String COMMAND_ID = "commandId";
	/**
	 * Property id of planning profile id.
	 */
	public static final String PROFILE_ID = "profileId";
	/**
	 * Property id of planning operation id.
	 */
	public static final String OPERATION_ID = "operationId";
	/**
	 * Property id of cost.
	 */
	public static final String COST = "cost";
	/**
	 * Property id of state.
	 */
	public static final String STATE = "state";
	/**
	 * Property id of visit count.
	 */
	public static final String VISIT_COUNT = "visitCount";
	/**
	 * Property id of violation count.
	 */
	public static final String VIOLATIONS = "violationCount";
	/**
	 * Property id of full calculation statistics.
	 */
	public static final String CALCULATION_STATS = "calculationStats";
	/**
	 * Property of currently approved routes.
	 */
	public static final String APPROVED_ROUTES = "approvedRoutes";
	

    /**
     * Create sourceId to use for planning suggestion based on commandId and profileId.
     * @param commandId command id of request
     * @param profileId profile id of request
     * @return sourceId
     */
    public static String sourceId(String commandId, String profileId)
    {
        // For example, commandId "c1" and profileId "p2" give "c1:p2". A null part is written as
        // "null".
        return commandId + ":" + profileId;
    }

    /**
     * Check if suggestion log is associated with command.
     * @param suggestionRow row to check
     * @param commandId to check
     * @return true if associated
     */
    public static boolean matchesCommand(ActivityLog suggestionRow, String commandId)
    {
    	// A null commandId matches every row.
    	return commandId == null || commandId.equals(suggestionRow.getProperty(COMMAND_ID));
    }

    /**
     * Wrap suggestion log as planning suggestion.
     * @param al suggestion log to wrap
     * @return planning suggestion
     */
    public static PlanningSuggestion asSuggestion(ActivityLog al)
    {
        // The wrapper takes the log's id, properties and version.
        return new PlanningSuggestionImpl(al.getId(), al.getProperties(), al.getVersion());
    }
    
    /**
     * Get approved routes of suggestion log.
     * @param suggestionLog to get from
     * @return approved routes
     */
    public static Set<DayRouteHeaderId> getApprovedRoutes(ActivityLog suggestionLog)
    {
    	return DayRouteHeaderIdUtil.decode(suggestionLog, APPROVED_ROUTES);
    }

    /**
     * Add approved routes to suggestion log.
     * @param suggestionLog to add approved
     * @param approved routes to add
     * @return new value of approved routes, or null if unchanged
     */
    public static String addApprovedRoutes(ActivityLog suggestionLog, Collection<DayRouteHeaderId> approved)
    {
    	// decode builds a new LinkedHashSet, so adding to it leaves the log's property untouched.
    	// The caller must store the returned value.
    	final var routes = getApprovedRoutes(suggestionLog);
    	// addAll is true only if at least one id was not already present. New ids are appended,
    	// but encode sorts them again anyway.
    	final boolean changed = routes.addAll(approved);
    	// null signals that nothing was added, so there is nothing to write back.
    	return changed ? DayRouteHeaderIdUtil.encode(routes) : null;
    }
}
