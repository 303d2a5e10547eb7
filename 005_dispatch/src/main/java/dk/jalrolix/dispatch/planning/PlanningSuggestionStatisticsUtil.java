/*
 * Holds the property keys used on planning-suggestion statistics rows. It also builds a source id
 * from a command id and a profile id, and tests whether an activity-log row belongs to a given
 * command.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.activity.ActivityLog;

public class PlanningSuggestionStatisticsUtil {
    public static final String COMMAND_ID = "commandId";
    public static final String PROFILE_ID = "profileId";

    public static final String OPERATION_ID = "operationId";
    public static final String COST = "cost";
    public static final String STATE = "state";
    public static final String VISIT_COUNT = "visitCount";
    public static final String VIOLATIONS = "violationCount";
    public static final String CALCULATION_STATS = "calculationStats";

    /**
     * Joins the two ids with a colon, so command "c1" and profile "p2" give "c1:p2"; a null part
     * becomes the text "null" through string concatenation.
     */
    public static String sourceId(String commandId, String profileId) {
        return commandId + ":" + profileId;
    }

    /**
     * A null commandId matches every row; otherwise the row's commandId property must equal it, so
     * a row without that property never matches.
     */
    public static boolean matchesCommand(ActivityLog suggestionRow, String commandId) {
        return commandId == null || commandId.equals(
                suggestionRow.getProperty(PlanningSuggestionStatisticsUtil.COMMAND_ID));
    }

}
