/*
 * Shows a suggestion's violation count from the encoded violationCount property. The cell value is
 * the sum of the counts parsed per subtype, and the tooltip is HTML built from those per-subtype
 * counts using this attribute's translations.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.validation.SubType;

import java.util.Map;

public class PlanningSuggestionStatViolationsAttribute extends AbstractResourceAttribute<ActivityLog>{
  public static final String DEFAULT_ID = "planSuggestionViolationCount";

  public PlanningSuggestionStatViolationsAttribute() {
    super(DEFAULT_ID);
  }

  @Override
  public Object getAttribute(ActivityLog row) {
    String raw = row.getProperty("violationCount");
    if (raw == null) {
      return null;
    }
    Map<SubType, Long> countBySubtype = PlanningViolationsAttributeUtil.parseCountBySubtype(raw);
    return PlanningViolationsAttributeUtil.sumAsText(countBySubtype);
  }

  @Override
  public String getToolTipText(ActivityLog row) {
    String raw = row.getProperty("violationCount");
    if (raw == null) {
      return null;
    }
    Map<SubType, Long> countBySubtype = PlanningViolationsAttributeUtil.parseCountBySubtype(raw);
    return PlanningViolationsAttributeUtil.tooltipHtml(countBySubtype, this::translate);
  }
}
