/*
 * Supplies the cost column for planning suggestion logs. It returns an empty string when the log
 * has no cost property, the soft cost when one exists and the suggestion is legal, and otherwise
 * the stored cost text.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningSuggestionStatisticsUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * Get cost from property on ActivityLog.
 */
public class PlanningSuggestionStatCost extends AbstractResourceAttribute<ActivityLog>
{
	/**
	 * ResourceAttribute default id.
	 */
	public static final String DEFAULT_ID = "planSuggestionCost";
	
	/**
	 * Constructor.
	 */
	public PlanningSuggestionStatCost()
	{
		super(DEFAULT_ID);
	}
	
	
	@Override
	public Object getAttribute(ActivityLog r)
	{
		String cost = r.getProperty(PlanningSuggestionStatisticsUtil.COST);
		if (cost == null)
		{
			return "";
		}
		PlanningSuggestion v = PlanningSuggestionStatisticsUtil.asSuggestion(r);
		final var softCost = PlanningSuggestion.getSoftCost(v);
		// An illegal suggestion always shows its stored cost, even when a soft cost is present.
		if (softCost == null || PlanningSuggestion.isIllegal(v))
		{
			return cost;
		}
		
		return String.valueOf(softCost);
	}
}
