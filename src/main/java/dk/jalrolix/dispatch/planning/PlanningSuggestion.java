/*
 * Describes a planning suggestion as a resource whose state, profile, command id and cost are
 * stored as string properties, and adds helpers over them. The cost property holds a hard part and
 * a soft part written "hard/soft", which COST_PATTERN parses. A positive hard cost makes a
 * suggestion illegal, and a cost string that matches means the cost is defined. Suggestions
 * attached to a command are rebuilt from the command's JSON result property.
 */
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

/**
 * Interface that defines the possible information stored
 * in a planning solution.
 */
public interface PlanningSuggestion extends AbstractResource {

    enum CostType { Hard,Soft };
    /**
     * Matches a whole string of two non-negative integers separated by a slash with optional
     * spaces, such as "3 / 120"; group 1 is the hard cost and group 2 the soft cost.
     */
    Pattern COST_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)");


    String ORIGINAL_PLAN_ID = "original";

    String PLANNING_PROFILE = "profile";

    String PLANNING_STATE = "state";
    String PLANNING_STARTED = "started";
    String PLANNING_ENDING = "ending";
    String PLANNING_COMMAND_ID = "commandId";
    String PLANNING_COST = "cost";

    // cost measures
    String PLANNING_MEASURE_INFORM_NEEDED = "customerInformNeeded";
    String PLANNING_MEASURE_STASHED_VISITS = "stashedVisits";
    String PLANNING_MEASURE_VISIT_PROFILE_EMPLOYEES = "customerProfileEmployees";
    String PLANNING_MEASURE_SERVICE_AGREEMENT_NOT_FULFILLED = "serviceAgreementNotFulfilled";
    String PLANNING_MEASURE_ROUTE_WAITING_TIME = "routeWaitingTime";
    String PLANNING_MEASURE_CUSTOMER_DISTRIBUTION = "customerDistribution";
    String PLANNING_MEASURE_VIOLATIONS = "violationCount";
    String PLANNING_CALCULATION_STATS = "calculationStats";
    String PLANNING_MEASURE_TRANSPORT_EXTRA_TIME = "transportExtraTime";
    String PLANNING_MEASURE_TRANSPORT_TIME = "transportTime";

    String PROPERTY_PLANNING_DETAILS = "planningDetails";
    String PROPERTY_EXPORT = "export";
    String PROPERTY_IMPORT = "import";

    /**
     * Each state check compares the state property with a command-state name, so a missing state
     * makes all three checks false.
     */
    default boolean isComplete() {
        return CommandState.Completed.name().equals(getProperty("state"));
    }

    default boolean isPending() {
        return CommandState.Pending.name().equals(getProperty("state"));
    }

    default boolean isRequested() {
        return CommandState.Requested.name().equals(getProperty("state"));
    }

    default String getCommandId() {
        return getProperty("commandId");
    }

    default String getProfileId() {
        return getProperty(PLANNING_PROFILE);
    }

    static List<PlanningSuggestion> getPlanningSuggestions(Command c, PlanningSuggestionJSONUtil jsonUtil) {
        // A missing result gives an empty list; JSON that fails to parse is printed to standard
        // error and also yields an empty list.
        String suggestions = c.getProperty("result");
        if (suggestions != null) {
            try {
                return (new PlanningSuggestionJSONUtil()).getResourcesFromJSON(new JSONObject(suggestions));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return List.of();
    }

    static boolean isIllegal(PlanningSuggestion v) {
         // A missing or unparseable cost counts as legal; only a hard cost above zero is illegal.
         return Optional.ofNullable(getHardCost(v)).map(hardcost -> hardcost > 0L).orElse(false);
    }

    static boolean isCostDefined(PlanningSuggestion v) {
        // True whenever the cost string matches the pattern, because every match has a soft group.
        return PlanningSuggestion.getSoftCost(v) != null;
    }

    static Long getHardCost(PlanningSuggestion v) {
        return getCost(v, CostType.Hard);
    }

    static Long getSoftCost(PlanningSuggestion v) {
        return getCost(v, CostType.Soft);
    }

    /**
     * Returns null when the property is absent or does not match as a whole; "2/350" gives hard 2
     * and soft 350, parsed as a double and then truncated to a long.
     */
    private static Long getCost(PlanningSuggestion v, CostType type) {
        return Optional.ofNullable(v.getProperty(PlanningSuggestion.PLANNING_COST))
                .map(COST_PATTERN::matcher).filter(Matcher::matches).map(m -> m.group(type == CostType.Hard ? 1 : 2))
                .map(Double::parseDouble).map(Double::longValue).orElse(null)
                ;
    }
}
