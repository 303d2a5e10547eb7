/*
 * Shows a planning suggestion's "violationCount" property as a total number, with a per-subtype
 * breakdown as its tooltip. Both methods re-parse the raw JSON on each call through
 * PlanningViolationsAttributeUtil.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.validation.SubType;

import java.util.Map;

public class PlanningSuggestionViolationsAttribute extends AbstractPropertyAttribute<PlanningSuggestion> {
    private static final String PROPERTY_ID = "violationCount";

    public PlanningSuggestionViolationsAttribute() {
        // The attribute id is "p@violationCount", while the value is read from the unprefixed
        // property.
        super("p@" + PROPERTY_ID, PROPERTY_ID);
    }

    @Override
    public Object getAttribute(PlanningSuggestion suggestion) {
        // A missing property gives null, but an unparseable one gives "0", because the parse step
        // returns an empty map.
        String raw = suggestion.getProperty(PROPERTY_ID);
        if (raw == null) {
            return null;
        }

        Map<SubType, Long> countBySubtype = PlanningViolationsAttributeUtil.parseCountBySubtype(raw);
        return PlanningViolationsAttributeUtil.sumAsText(countBySubtype);
    }

    @Override
    public String getToolTipText(PlanningSuggestion suggestion) {
        String raw = suggestion.getProperty(PROPERTY_ID);
        if (raw == null) {
            return null;
        }

        Map<SubType, Long> countBySubtype = PlanningViolationsAttributeUtil.parseCountBySubtype(raw);
        // Subtype labels pass through this attribute's translate method; any subtype with no
        // translation shows its enum name.
        return PlanningViolationsAttributeUtil.tooltipHtml(countBySubtype, this::translate);
    }
}
