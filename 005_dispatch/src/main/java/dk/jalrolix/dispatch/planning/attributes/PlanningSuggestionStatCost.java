/*
 * Shows a planning suggestion's cost from an activity log row, shortening it when it matches the
 * suggestion cost pattern.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.regex.Matcher;

public class PlanningSuggestionStatCost  extends AbstractResourceAttribute<ActivityLog> {
  public static final String DEFAULT_ID = "planSuggestionCost";

  public PlanningSuggestionStatCost() {
        super("planSuggestionCost");
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String cost = row.getProperty("cost");
        if (cost == null) {
          return "";
        }
        Matcher m = PlanningSuggestion.COST_PATTERN.matcher(cost);
        // Only the second group is shown when the pattern matches and its first group is exactly
        // "0". A non-matching cost, or one with a different first group, is returned raw, and a
        // missing cost gives "".
        if (m.matches() && "0".equals(m.group(1)))
          return m.group(2);
        return cost;
    }
}
