package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.planning.web.PlanningSuggestionJSONUtil;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public interface PlanningSuggestion extends AbstractResource {

    public enum CostType { Hard, Soft };
    /**
     * Cost is written as "hard/soft" with optional spaces. Example: "3 / 1200" gives hard 3 and
     * soft 1200. Negative or decimal parts do not match.
     */
    public static final Pattern COST_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)");
    public static final String ORIGINAL_PLAN_ID = "original";

    public static final String PLANNING_PROFILE = "profile";
    public static final String PLANNING_STATE = "state";
    public static final String PLANNING_STARTED = "started";
    public static final String PLANNING_ENDING = "ending";
    public static final String PLANNING_COMMAND_ID = "commandId";
    public static final String PLANNING_COST = "cost";
    public static final String PLANNING_INFORM_NEEDED = "customerInformNeeded";
    public static final String PLANNING_STASHED_VISITS = "stashedVisits";
    public static final String PLANNING_VISIT_PROFILE_EMPLOYEES = "customerProfileEmployees";
    public static final String PLANNING_SERVICE_AGREEMENT_NOT_FULFILLED = "serviceAgreementNotFulfilled";
    public static final String PLANNING_ROUTE_WAITING_TIME = "routeWaitingTime";
    public static final String PLANNING_CALCULATION_STATS = "calculationStats";
    public static final String PLANNING_TRANSPORT_EXTRA_TIME = "transportExtraTime";
    public static final String PLANNING_TRANSPORT_TIME = "transportTime";
    public static final String PROPERTY_PLANNING_DETAILS = "planningDetails";
    public static final String PROPERTY_EXPORT = "export";
    public static final String PROPERTY_IMPORT = "import";

    /**
     * Compares against the enum constant's name. A missing state makes all three checks false.
     */
    public default boolean isComplete() {
        return CommandState.Completed.name().equals(getProperty(PLANNING_STATE));
    }

    public default boolean isPending() {
        return CommandState.Pending.name().equals(getProperty(PLANNING_STATE));
    }

    public default boolean isRequested() {
        return CommandState.Requested.name().equals(getProperty(PLANNING_STATE));
    }

    public default String getCommandId() {
        return getProperty(PLANNING_COMMAND_ID);
    }

    public default String getProfileId() {
        return getProperty(PLANNING_PROFILE);
    }

    /**
     * Parses the command's "result" JSON. A missing result or a parse failure gives an empty
     * immutable list, and the failure is only printed.
     */
    public static List<PlanningSuggestion> getPlanningSuggestions(Command c, PlanningSuggestionJSONUtil jsonUtil) {
        String suggestions = c.getProperty("result");
        if (suggestions!=null) {
            try {
                return new PlanningSuggestionJSONUtil().getResourcesFromJSON(new JSONObject(suggestions));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return List.of();
    }

    /**
     * If the hard cost > 0 this indicates that the solution is not valid. This is typically
     * the case when an employee cannot complete at the normal end time of his route, or
     * if a service agreement cannot be fulfilled.
     * @param v suggestion
     * @return true if the suggestion has hard cost > 0 and otherwise false
     */
    public static boolean isIllegal(PlanningSuggestion v){
        // A suggestion with no parseable cost counts as legal.
        return Optional.ofNullable(getHardCost(v)).map(hardcost->hardcost>0).orElse(false);
    }

    /**
     * Tells whether a soft cost can be parsed from the cost property.
     * @param v suggestion
     * @return true if a soft cost is set, otherwise false
     */
    public static boolean isCostDefined(PlanningSuggestion v){
        return getSoftCost(v) != null;
    }

    /**
     * Get the hard cost as a parsed out long value. Read documentation at isIllegal.
     * @param v suggestion
     * @return The hard cost (or null if cost is not set as a property)
     */
    public static Long getHardCost(PlanningSuggestion v){
        return getCost(v, CostType.Hard);
    }

    /**
     * Get the soft cost as a parsed out long value. The soft cost is used to compare different solutions.
     * @param v suggestion
     * @return The soft cost (or null if cost is not set as a property)
     */
    public static Long getSoftCost(PlanningSuggestion v){
        return getCost(v, CostType.Soft);
    }

    /**
     * The whole property must match the pattern, otherwise null is returned. The digits are parsed
     * as a double and then truncated to a long.
     */
    private static Long getCost(PlanningSuggestion v, CostType type) {
        return Optional.ofNullable(v.getProperty(PLANNING_COST))
                .map(COST_PATTERN::matcher)
                .filter(Matcher::matches)
                .map(m -> m.group(type==CostType.Hard ? 1 : 2))
                .map(Double::parseDouble)
                .map(Double::longValue)
                .orElse(null);
    }
}
