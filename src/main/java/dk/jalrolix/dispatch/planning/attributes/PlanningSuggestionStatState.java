/*
 * Shows a planning suggestion log's state as a translated state label joined with a found or
 * not-found verdict, and tints illegal suggestions with a lightened red background.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningSuggestionStatisticsUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.awt.Color;

/**
 * Show state of planning suggestion.
 */
public class PlanningSuggestionStatState extends AbstractResourceAttribute<ActivityLog>
{
	/**
	 * ResourceAttribute default id.
	 */
	public final static String DEFAULT_ID = "planSuggestionState";
	
	
	/**
	 * Constructor.
	 */
	public PlanningSuggestionStatState()
	{
		super(DEFAULT_ID);
	}

	
    /**
     * Adds 100 to each channel, capped at 255; pure red (255, 0, 0) becomes (255, 100, 100).
     */
    private static Color getColorLighter(Color color)
    {
    	int f = 100;
        return new Color(Math.min(255, color.getRed() + f), Math.min(255, color.getGreen() + f), Math.min(255, color.getBlue() + f));
    }

    @Override
    public Color getBackgroundColor(ActivityLog row)
    {
		return PlanningSuggestion.isIllegal(PlanningSuggestionStatisticsUtil.asSuggestion(row)) ? getColorLighter(Color.RED) : null;
	}


	@Override
	public Object getAttribute(ActivityLog row)
	{
		final var v = PlanningSuggestionStatisticsUtil.asSuggestion(row);
		final String state = v.getProperty(PlanningSuggestionStatisticsUtil.STATE);
		// A missing state gives an empty label instead of translating a key ending in "null".
		String s = state == null ? "" : translate("PlanningState" + state);
		final String t;
		// Illegality is checked first, so an illegal suggestion reads as not found even when its
		// state is Completed or a cost is defined.
		if (PlanningSuggestion.isIllegal(v))
		{
			t = translate("PLANNINGSUGGESTIONNOTFOUND");
		}
		else if (CommandState.Completed.name().equals(state) || PlanningSuggestion.isCostDefined(v))
		{
			t = translate("PLANNINGSUGGESTIONFOUND");
		}
		else
		{
			t = "";
		}
		// The dash is added only when both parts are non-blank; with no state, only the verdict is
		// returned.
		if (! t.isBlank())
		{
			s = s.isBlank() ? t : s + " - " + t;
		}

		return s;
	}
}
