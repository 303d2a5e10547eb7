/*
 * Shows a suggestion's cost, preferring the computed soft cost over the stored property.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class PlanningSuggestionCost extends AbstractPropertyAttribute<PlanningSuggestion> {
    public final static String DEFAULT_ID = "cost";

    public PlanningSuggestionCost() {
        super(DEFAULT_ID, "cost");
    }

    @Override
    public Object getAttribute(PlanningSuggestion suggestion) {
        // The soft cost is used only when a cost is defined and the suggestion is not illegal;
        // otherwise the raw "cost" property is shown as stored.
        if (PlanningSuggestion.isCostDefined(suggestion) && !PlanningSuggestion.isIllegal(suggestion))
            return PlanningSuggestion.getSoftCost(suggestion);
        else
            return suggestion.getProperty("cost");
    }
}
